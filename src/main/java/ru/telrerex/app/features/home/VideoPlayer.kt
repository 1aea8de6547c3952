/*
 * Plays a live WHEP stream over WebRTC inside a Compose screen and keeps retrying when it fails.
 * One keyed effect fetches ICE servers, opens a receive-only PeerConnection, sends a fully
 * gathered offer to the WHEP client and waits for a video track. Connection-state, track and
 * ICE-gathering collectors, plus a latency monitor, run in that effect's scope and change the
 * shared Compose state. Bumping restartGeneration is how every path asks for a new session:
 * Compose cancels the effect, its finally block closes the connection and the WHEP resource, and
 * the effect starts again.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

import com.shepeliev.webrtckmp.AudioTrack
import com.shepeliev.webrtckmp.IceGatheringState
import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.PeerConnection
import com.shepeliev.webrtckmp.PeerConnectionState
import com.shepeliev.webrtckmp.RtcConfiguration
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import com.shepeliev.webrtckmp.RtpTransceiverInit
import com.shepeliev.webrtckmp.SdpType
import com.shepeliev.webrtckmp.SessionDescription
import com.shepeliev.webrtckmp.TrackKind
import com.shepeliev.webrtckmp.VideoTrack

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Bounds the whole negotiation: offer, local description, ICE gathering, the WHEP request and the
 * remote answer.
 */
private const val ConnectionTimeoutMillis = 15_000L
internal const val FirstFrameTimeoutMillis = 10_000L
internal const val IceGatheringTimeoutMillis = 10_000L
/**
 * How often monitorLiveLatency reads stats while playing.
 */
private const val LatencySampleIntervalMillis = 1_000L
internal const val SessionCleanupTimeoutMillis = 3_000L

/**
 * Native WebRTC player for a live WHEP stream.
 *
 * The composable negotiates the stream, safely closes every opened
 * PeerConnection, and retries with backoff if a session fails.
 */
@Composable
fun VideoPlayer(
    url: String,
    accessToken: String,
    whepClient: WhepClient,
    muted: Boolean = false,
    playing: Boolean = true,
) {
    // State keyed on url and accessToken starts over for a new stream or token, but survives
    // restarts triggered through restartGeneration.
    var state by remember(url, accessToken) {
        mutableStateOf<VideoPlayerState>(VideoPlayerState.Connecting)
    }
    var audioTrack by remember(url, accessToken) { mutableStateOf<AudioTrack?>(null) }
    var firstFrameRendered by remember(url, accessToken) { mutableStateOf(false) }
    var restartGeneration by remember(url, accessToken) { mutableIntStateOf(0) }
    // Picks the backoff step and is reset to 0 once a video track arrives, so retries after a good
    // session start again at 1 s.
    var reconnectAttempt by remember(url, accessToken) { mutableIntStateOf(0) }
    // These let the long-lived collectors and lambdas read the latest flags without making them
    // effect keys, which would tear down the connection.
    val currentPlaying by rememberUpdatedState(playing)
    val currentMuted by rememberUpdatedState(muted)

    // Audio is both disabled and set to volume 0 when muted or paused, and this is reapplied
    // whenever a new track arrives.
    LaunchedEffect(audioTrack, muted, playing) {
        audioTrack?.apply {
            setEnabled(!muted && playing)
            setVolume(if (!muted && playing) 1.0 else 0.0)
        }
    }

    // Any key change closes the current connection and negotiates a new session; muting is left to
    // the audio effect above.
    LaunchedEffect(url, accessToken, whepClient, restartGeneration) {
        // Reset before negotiating so the spinner shows and no track from the old connection stays
        // in use.
        state = VideoPlayerState.Connecting
        audioTrack = null
        firstFrameRendered = false
        var peerConnection: PeerConnection? = null
        // Set only once the WHEP server returns a resource; the lost-connection branch and the
        // finally block both read it to delete that resource.
        var sessionUrl: String? = null

        try {
            ensureWebRtcConfigured()
            val iceServers = whepClient.getIceServers(url, accessToken).map { server ->
                IceServer(server.urls, server.username, server.credential)
            }
            val connection =
                PeerConnection(
                    configuration = RtcConfiguration(iceServers = iceServers),
                )
            peerConnection = connection

            coroutineScope {
                // Failed, Disconnected or Closed during playback starts a reconnect. Before
                // playback it only marks the state Failed, and the effect then ends through a
                // timeout below.
                connection.onConnectionStateChange
                    .onEach { connectionState ->
                        when (connectionState) {
                            PeerConnectionState.Failed,
                            PeerConnectionState.Disconnected,
                            PeerConnectionState.Closed,
                            -> {
                                if (state is VideoPlayerState.Playing) {
                                    state = VideoPlayerState.Connecting
                                    audioTrack = null
                                    firstFrameRendered = false
                                    // The session is closed here and then cleared, so the finally
                                    // block of the cancelled effect does not close it a second
                                    // time.
                                    sessionUrl?.let { activeSession ->
                                        withContext(NonCancellable) {
                                            closeWhepSessionWithTimeout(
                                                client = whepClient,
                                                resourceUrl = activeSession,
                                                accessToken = accessToken,
                                            )
                                        }
                                        sessionUrl = null
                                    }
                                    // Changing this key makes Compose cancel the effect and start
                                    // a new one; the thrown exception only ends this collector.
                                    restartGeneration += 1
                                    throw CancellationException(
                                        "WebRTC connection lost: $connectionState",
                                    )
                                }
                                state = VideoPlayerState.Failed
                            }
                            else -> Unit
                        }
                    }
                    .launchIn(this)

                connection.onTrack
                    .onEach { event ->
                        when (event.track?.kind) {
                            TrackKind.Audio -> {
                                audioTrack = event.track as? AudioTrack
                                // Only the muted flag is applied here; the audio effect above also
                                // accounts for playing once audioTrack changes.
                                audioTrack?.setEnabled(!currentMuted)
                            }

                            TrackKind.Video -> {
                                val videoTrack = event.track as? VideoTrack ?: return@onEach
                                state = VideoPlayerState.Playing(videoTrack)
                                reconnectAttempt = 0
                            }

                            else -> Unit
                        }
                    }
                    .launchIn(this)

                val iceGathered = CompletableDeferred<Unit>()
                // Subscribed before setLocalDescription, which starts ICE gathering, so no state
                // change is missed before awaitIceGathered waits on the deferred.
                connection.onIceGatheringState.onEach { handleIceGatheringState(it, iceGathered) }.launchIn(this)

                // Runs as a child of this scope, so it stops with the connection.
                launch {
                    monitorLiveLatency(
                        peerConnection = connection,
                        playing = { currentPlaying },
                        restart = {
                            // Bumping the generation restarts the effect; its finally block releases the session.
                            state = VideoPlayerState.Connecting
                            audioTrack = null
                            firstFrameRendered = false
                            restartGeneration += 1
                        },
                    )
                }

                // Both transceivers are receive-only, so the offer asks the server for video and
                // audio and sends no media.
                connection.addTransceiver(
                    trackOrKind = TrackKind.Video,
                    init = RtpTransceiverInit(direction = RtpTransceiverDirection.RecvOnly),
                )
                connection.addTransceiver(
                    trackOrKind = TrackKind.Audio,
                    init = RtpTransceiverInit(direction = RtpTransceiverDirection.RecvOnly),
                )

                withTimeout(ConnectionTimeoutMillis) {
                    val offer = connection.createOffer().getOrThrow()
                    connection.setLocalDescription(offer).getOrThrow()
                    // The offer is sent in one request without trickle ICE, so gathering must
                    // finish first and localDescription is re-read to pick up the gathered
                    // candidates.
                    if (connection.iceGatheringState != IceGatheringState.Complete) awaitIceGathered(iceGathered)
                    val completeOffer = connection.localDescription
                    checkNotNull(completeOffer) { "Local WebRTC offer is missing" }
                    val session = whepClient.createSession(url, accessToken, completeOffer.sdp)
                    // Stored before applying the answer, so a rejected answer still lets finally
                    // delete the server-side session.
                    sessionUrl = session.resourceUrl
                    connection.setRemoteDescription(
                        SessionDescription(type = SdpType.ANSWER, sdp = session.answerSdp),
                    ).getOrThrow()
                }

                // Waits for the onTrack collector to switch the state to Playing, which happens
                // when a video track arrives; the first rendered frame is tracked separately.
                withTimeout(FirstFrameTimeoutMillis) {
                    snapshotFlow { state }
                        .first { it is VideoPlayerState.Playing }
                }

                // Keeps the scope, and with it the collectors and the latency monitor, alive until
                // the effect is cancelled.
                awaitCancellation()
            }
        } catch (_: TimeoutCancellationException) {
            // TimeoutCancellationException extends CancellationException, so it has to be caught
            // first; otherwise a timeout would be rethrown below and no retry would follow.
            state = VideoPlayerState.Failed
        } catch (cause: CancellationException) {
            // Real cancellation, from a key change or the composable leaving, must propagate and
            // skip the retry.
            throw cause
        } catch (_: Exception) {
            state = VideoPlayerState.Failed
        } finally {
            // Runs on success, failure and cancellation. The WHEP delete runs in NonCancellable
            // because by now the effect is usually already cancelled.
            peerConnection?.close()
            sessionUrl?.let { activeSession ->
                withContext(NonCancellable) {
                    closeWhepSessionWithTimeout(
                        client = whepClient,
                        resourceUrl = activeSession,
                        accessToken = accessToken,
                    )
                }
            }
        }

        // Only failures retry. Cancelled effects skip this because a new effect, if any, is
        // already starting. Example: attempts 0, 1, 2, 3, 4 wait 1, 2, 4, 8 and 10 s.
        if (state is VideoPlayerState.Failed && coroutineContext.isActive) {
            delay(
                videoReconnectDelayMillis(
                    reconnectAttempt,
                ),
            )
            reconnectAttempt += 1
            restartGeneration += 1
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        when (val currentState = state) {
            VideoPlayerState.Connecting -> CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)

            is VideoPlayerState.Playing -> {
                // Rendering continues while paused until the first frame arrives, so a paused
                // player shows a still image instead of black.
                NativeWebRtcVideo(
                    videoTrack = currentState.videoTrack,
                    onFirstFrame = { firstFrameRendered = true },
                    playing = playing || !firstFrameRendered,
                    modifier = Modifier.fillMaxSize(),
                )
                if (!firstFrameRendered) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            }

            // Shown during the backoff delay before the next attempt.
            VideoPlayerState.Failed -> Text(
                text = "Видеопоток временно недоступен. Повторяем подключение…",
                color = Color.White,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Suppress("ReturnCount")
internal suspend fun monitorLiveLatency(
    peerConnection: PeerConnection,
    playing: () -> Boolean,
    restart: () -> Unit,
) {
    // A fresh guard while paused means paused time is never counted toward a restart decision.
    var guard = VideoLatencyGuard()
    while (coroutineContext.isActive) {
        delay(LatencySampleIntervalMillis)
        if (!playing()) {
            guard = VideoLatencyGuard()
            continue
        }

        // Samples without usable stats are skipped and do not reset the guard.
        val sample = peerConnection.inboundVideoStats() ?: continue
        if (guard.shouldRestart(sample)) {
            // Calls restart once and returns, since the restart cancels the scope that runs this
            // loop.
            restart()
            return
        }
    }
}

@Suppress("ReturnCount")
private suspend fun PeerConnection.inboundVideoStats(): InboundVideoStats? {
    // Picks the first inbound-rtp entry whose kind, falling back to mediaType, is video. Without
    // the two jitter-buffer counters it returns null; the other counters default to 0.
    val report = getStats() ?: return null
    val stats = report.stats.orEmpty()
    val inboundVideo =
        stats.values.firstOrNull { stat ->
            stat.type == "inbound-rtp" &&
                (stat.members["kind"] ?: stat.members["mediaType"])?.toString() == "video"
        } ?: return null

    val jitterBufferDelay = inboundVideo.members.number("jitterBufferDelay") ?: return null
    val jitterBufferEmittedCount = inboundVideo.members.number("jitterBufferEmittedCount") ?: return null
    return InboundVideoStats(
        jitterBufferDelaySeconds = jitterBufferDelay.toDouble(),
        jitterBufferEmittedCount = jitterBufferEmittedCount.toLong(),
        framesDecoded = inboundVideo.members.number("framesDecoded")?.toLong() ?: 0L,
        packetsReceived = inboundVideo.members.number("packetsReceived")?.toLong() ?: 0L,
    )
}

/**
 * Backoff doubling from 1 s at attempt 0 or below up to 8 s at attempt 3, then capped at 10 s.
 */
fun videoReconnectDelayMillis(attempt: Int): Long =
    when (attempt) {
        in Int.MIN_VALUE..0 -> 1_000L
        1 -> 2_000L
        2 -> 4_000L
        3 -> 8_000L
        else -> 10_000L
    }

/**
 * Null when the key is missing or its value is not numeric.
 */
private fun Map<String, Any>.number(name: String): Number? = this[name] as? Number
