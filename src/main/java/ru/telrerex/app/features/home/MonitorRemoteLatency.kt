/*
 * Runs latency monitoring for a remote peer connection, reading playback state on demand and
 * requesting restarts by bumping a generation counter.
 */
package ru.telrerex.app.features.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import com.shepeliev.webrtckmp.PeerConnection

internal suspend fun monitorRemoteLatency(
    peerConnection: PeerConnection,
    currentPlaying: State<Boolean>,
    restartGeneration: MutableIntState,
) {
    monitorLiveLatency(
        peerConnection = peerConnection,
        playing = { currentPlaying.value },
        restart = {
            restartGeneration.intValue = restartGeneration.intValue + 1
        },
    )
}
