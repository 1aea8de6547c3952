/*
 * Completes the ICE-gathered signal once gathering reaches Complete; other states and repeat
 * Completes change nothing.
 */
package ru.telrerex.app.features.home

import com.shepeliev.webrtckmp.IceGatheringState

import kotlinx.coroutines.CompletableDeferred

internal fun handleIceGatheringState(
    state: IceGatheringState,
    iceGathered: CompletableDeferred<Unit>,
) {
    if (state == IceGatheringState.Complete) {
        iceGathered.complete(Unit)
    }
}
