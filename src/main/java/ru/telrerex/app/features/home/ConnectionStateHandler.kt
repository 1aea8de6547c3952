/*
 * Maps peer-connection state changes onto two one-shot signals: readiness on Connected, failure
 * plus closure on Failed or Closed.
 */
package ru.telrerex.app.features.home

import com.shepeliev.webrtckmp.PeerConnectionState

import kotlinx.coroutines.CompletableDeferred

internal fun handleConnectionState(
    state: PeerConnectionState,
    connectionReady: CompletableDeferred<Unit>,
    connectionClosed: CompletableDeferred<Unit>,
) {
    when (state) {
        PeerConnectionState.Connected -> connectionReady.complete(Unit)
        PeerConnectionState.Failed,
        PeerConnectionState.Closed,
        -> {
            // Has no effect if Connected already completed it; only connectionClosed then fires.
            connectionReady.completeExceptionally(IllegalStateException("WebRTC connection failed"))
            connectionClosed.complete(Unit)
        }

        else -> Unit
    }
}
