/*
 * Routes incoming remote tracks: the first video track completes a one-shot deferred, while each
 * audio track replaces the held state.
 */
package ru.telrerex.app.features.home

import androidx.compose.runtime.MutableState

import com.shepeliev.webrtckmp.AudioTrack
import com.shepeliev.webrtckmp.TrackEvent
import com.shepeliev.webrtckmp.VideoTrack

import kotlinx.coroutines.CompletableDeferred

internal fun handleTrackEvent(
    event: TrackEvent,
    videoTrack: CompletableDeferred<VideoTrack>,
    audioTrack: MutableState<AudioTrack?>,
) {
    val track = event.track
    if (track is VideoTrack) {
        // Later video tracks leave it unchanged.
        videoTrack.complete(track)
        return
    }

    if (track is AudioTrack) {
        audioTrack.value = track
    }
}
