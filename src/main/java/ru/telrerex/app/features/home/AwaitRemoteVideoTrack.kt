/*
 * Waits for the remote video track, then for the connection unless it is already Connected, and
 * returns the track.
 */
package ru.telrerex.app.features.home

import com.shepeliev.webrtckmp.PeerConnection
import com.shepeliev.webrtckmp.PeerConnectionState
import com.shepeliev.webrtckmp.VideoTrack

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitRemoteVideoTrack(
    videoTrack: CompletableDeferred<VideoTrack>,
    peerConnection: PeerConnection,
    connectionReady: CompletableDeferred<Unit>,
): VideoTrack {
    val track = videoTrack.await()
    // Only wait for the connection if it isn't established yet.
    if (peerConnection.connectionState != PeerConnectionState.Connected) {
        // Rethrows the failure if this deferred was completed exceptionally.
        connectionReady.await()
    }
    return track
}
