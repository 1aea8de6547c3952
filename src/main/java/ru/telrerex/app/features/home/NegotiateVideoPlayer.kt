/*
 * Runs one WHEP playback negotiation on a WebRTC peer connection and suspends until it fails or
 * disconnects. It starts collectors for the track, connection-state and ICE-gathering flows in the
 * given scope, and these collectors complete deferreds that the later steps await in order. It
 * creates an offer that requests video, and audio unless muted. It then waits for ICE gathering,
 * posts the SDP through the WHEP client and applies the answer, and finally waits for a video
 * track and a first frame. On success it publishes the Playing state, resets the reconnect counter
 * and starts latency monitoring. Every path ends in an exception, so a return never signals
 * success.
 */
package ru.telrerex.app.features.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.shepeliev.webrtckmp.AudioTrack
import com.shepeliev.webrtckmp.IceGatheringState
import com.shepeliev.webrtckmp.OfferAnswerOptions
import com.shepeliev.webrtckmp.PeerConnection
import com.shepeliev.webrtckmp.SessionDescription
import com.shepeliev.webrtckmp.SdpType
import com.shepeliev.webrtckmp.VideoTrack
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal suspend fun negotiateVideoPlayer(
    scope: CoroutineScope,
    peerConnection: Ref.ObjectRef<PeerConnection>,
    muted: Boolean,
    whepClient: WhepClient,
    url: String,
    accessToken: String,
    sessionResourceUrl: Ref.ObjectRef<String?>,
    audioTrack: MutableState<AudioTrack?>,
    playerState: MutableState<VideoPlayerState>,
    firstFrameRendered: MutableState<Boolean>,
    reconnectAttempt: MutableIntState,
    currentPlaying: State<Boolean>,
    restartGeneration: MutableIntState,
) {
    // These deferreds are created fresh for each negotiation and connect the flow collectors below
    // to the sequential awaits further down.
    val trackReady = CompletableDeferred<VideoTrack>()
    val iceCompleted = CompletableDeferred<Unit>()
    val connected = CompletableDeferred<Unit>()
    val disconnected = CompletableDeferred<Unit>()

    // Collectors start before the offer is created, so events emitted during negotiation can reach
    // the deferreds.
    peerConnection.element.onTrack
        .onEach { handleTrackEvent(it, trackReady, audioTrack) }
        .launchIn(scope)

    peerConnection.element.onConnectionStateChange
        .onEach { handleConnectionState(it, connected, disconnected) }
        .launchIn(scope)

    peerConnection.element.onIceGatheringState
        .onEach { handleIceGatheringState(it, iceCompleted) }
        .launchIn(scope)

    val offer = peerConnection.element.createOffer(
        options = OfferAnswerOptions(
            offerToReceiveAudio = !muted,
            offerToReceiveVideo = true,
        ),
    ).getOrThrow()
    peerConnection.element.setLocalDescription(offer)

    // Gathering may already be complete, and then no wait is needed.
    if (peerConnection.element.iceGatheringState != IceGatheringState.Complete) {
        withTimeout(timeMillis = IceGatheringTimeoutMillis) { awaitIceGathered(iceCompleted) }
    }

    val localSdp = peerConnection.element.localDescription?.sdp
        ?: error("WebRTC did not produce a local SDP offer")

    val session = whepClient.createSession(url, accessToken, localSdp)
    // The resource URL is stored before the answer is applied, so the caller holds it even if a
    // later step throws.
    sessionResourceUrl.element = session.resourceUrl
    peerConnection.element.setRemoteDescription(
        SessionDescription(SdpType.ANSWER, session.answerSdp),
    )

    val track = withTimeout(timeMillis = 15_000) {
        awaitRemoteVideoTrack(trackReady, peerConnection.element, connected)
    }
    playerState.value = VideoPlayerState.Playing(track)
    withTimeout(timeMillis = FirstFrameTimeoutMillis) { awaitFirstFrameRendered(firstFrameRendered) }
    // The counter is reset only after the first frame has rendered, not merely on connection.
    reconnectAttempt.intValue = 0

    scope.launch {
        monitorRemoteLatency(
            peerConnection = peerConnection.element,
            currentPlaying = currentPlaying,
            restartGeneration = restartGeneration,
        )
    }

    // This suspends for the life of the connection, and a disconnect is then reported as an error.
    disconnected.await()
    error("WebRTC connection closed")
}
