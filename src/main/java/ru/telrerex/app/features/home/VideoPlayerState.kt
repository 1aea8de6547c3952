/*
 * Player states, where only Playing carries the WebRTC video track to show.
 */
package ru.telrerex.app.features.home

import com.shepeliev.webrtckmp.VideoTrack

internal sealed interface VideoPlayerState {
    data object Connecting : VideoPlayerState
    data object Failed : VideoPlayerState
    data class Playing(val videoTrack: VideoTrack) : VideoPlayerState
}
