/*
 * Stand-in for com.shepeliev:webrtc-kmp (not served by any repository) and the native WebRTC engine it
 * drives (runs only on Android devices). It declares only the members the app calls, in the forms the
 * app calls them. A PeerConnection writes its offer SDP from the transceivers and options asked of it,
 * gathers ICE candidates after the local description is set, and once an answer is set it connects and
 * hands out the remote tracks the answer sends; a remote video track delivers frames (25 per second, of
 * the size the answer's imageattr names) to its sinks, and the inbound statistics follow those frames.
 */
package com.shepeliev.webrtckmp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.EglBase
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Imitates the webrtc-kmp API with no network or media engine: offers are written and answers
 * parsed as text, candidates are written rather than gathered, and connecting and frames are
 * simulated after an answer is set, where the library connects through ICE and decodes received
 * media.
 */
object WebRtc {
    /**
     * An empty object with no EGL context behind it, unlike the library, whose root EglBase wraps
     * a real EGL context.
     */
    val rootEglBase: EglBase = object : EglBase {
        override val eglBaseContext: EglBase.Context = object : EglBase.Context {}
    }
}

class IceServer(val urls: List<String>, val username: String = "", val password: String = "")

class RtcConfiguration(val iceServers: List<IceServer> = emptyList())

class OfferAnswerOptions(val offerToReceiveAudio: Boolean = false, val offerToReceiveVideo: Boolean = false)

enum class TrackKind { Audio, Video }

enum class RtpTransceiverDirection { SendRecv, SendOnly, RecvOnly, Inactive }

class RtpTransceiverInit(val direction: RtpTransceiverDirection = RtpTransceiverDirection.SendRecv)

enum class SdpType { OFFER, ANSWER }

class SessionDescription(val type: SdpType, val sdp: String)

enum class PeerConnectionState { New, Connecting, Connected, Disconnected, Failed, Closed }

enum class IceGatheringState { New, Gathering, Complete }

class TrackEvent(val track: MediaStreamTrack?)

abstract class MediaStreamTrack(val kind: TrackKind) {
    @Volatile
    protected var on = true

    fun setEnabled(enabled: Boolean) {
        on = enabled
    }
}

class AudioTrack : MediaStreamTrack(TrackKind.Audio) {
    @Volatile
    private var volume = 1.0

    /**
     * The volume is stored but never applied to any sound, unlike the library, which sets the
     * track's playback volume.
     */
    fun setVolume(volume: Double) {
        this.volume = volume
    }
}

class VideoTrack(private val width: Int, private val height: Int) : MediaStreamTrack(TrackKind.Video) {
    private val sinks = CopyOnWriteArrayList<VideoSink>()

    /** Frames received and decoded so far; the statistics are read from it. */
    @Volatile
    internal var framesDecoded = 0L
        private set

    fun addSink(sink: VideoSink) {
        sinks += sink
    }

    fun removeSink(sink: VideoSink) {
        sinks -= sink
    }

    internal fun deliverFrame() {
        framesDecoded += 1
        if (on) sinks.forEach { it.onFrame(VideoFrame(width, height)) }
    }
}

class RtcStats(val type: String, val members: Map<String, Any>)

class RtcStatsReport(val stats: Map<String, RtcStats>)

class PeerConnection(configuration: RtcConfiguration) {
    private val iceServers = configuration.iceServers
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val transceivers = mutableListOf<Pair<TrackKind, RtpTransceiverDirection>>()
    private val connectionStates = MutableSharedFlow<PeerConnectionState>(extraBufferCapacity = 64)
    private val trackEvents = MutableSharedFlow<TrackEvent>(extraBufferCapacity = 64)
    private val gatheringStates = MutableSharedFlow<IceGatheringState>(extraBufferCapacity = 64)
    private val iceUfrag = UUID.randomUUID().toString().take(8)
    private var remoteVideo: VideoTrack? = null

    val onConnectionStateChange: Flow<PeerConnectionState> = connectionStates
    val onTrack: Flow<TrackEvent> = trackEvents
    val onIceGatheringState: Flow<IceGatheringState> = gatheringStates

    @Volatile
    var connectionState = PeerConnectionState.New
        private set

    @Volatile
    var iceGatheringState = IceGatheringState.New
        private set

    @Volatile
    var localDescription: SessionDescription? = null
        private set

    fun addTransceiver(trackOrKind: TrackKind, init: RtpTransceiverInit) {
        transceivers += trackOrKind to init.direction
    }

    /** One media section per transceiver, plus a receive-only one for each kind the options ask for. */
    suspend fun createOffer(options: OfferAnswerOptions = OfferAnswerOptions()): Result<SessionDescription> =
        withContext(Dispatchers.Default) {
            runCatching {
                check(connectionState != PeerConnectionState.Closed) { "PeerConnection is closed" }
                val sections = transceivers.toMutableList()
                if (options.offerToReceiveVideo && sections.none { it.first == TrackKind.Video }) {
                    sections += TrackKind.Video to RtpTransceiverDirection.RecvOnly
                }
                if (options.offerToReceiveAudio && sections.none { it.first == TrackKind.Audio }) {
                    sections += TrackKind.Audio to RtpTransceiverDirection.RecvOnly
                }
                check(sections.isNotEmpty()) { "Nothing to offer" }
                SessionDescription(SdpType.OFFER, offerSdp(sections))
            }
        }

    suspend fun setLocalDescription(description: SessionDescription): Result<Unit> = withContext(Dispatchers.Default) {
        runCatching {
            check(connectionState != PeerConnectionState.Closed) { "PeerConnection is closed" }
            // Only offers are accepted, unlike the library, which also sets a local answer.
            check(description.type == SdpType.OFFER) { "Only offers are made here" }
            localDescription = description
            // Gathering runs after the description is set and ends with the candidates in the SDP.
            scope.launch {
                setGathering(IceGatheringState.Gathering)
                localDescription = SessionDescription(description.type, withCandidates(description.sdp))
                setGathering(IceGatheringState.Complete)
            }
            Unit
        }
    }

    suspend fun setRemoteDescription(description: SessionDescription): Result<Unit> = withContext(Dispatchers.Default) {
        runCatching {
            val offer = checkNotNull(localDescription) { "No local offer" }
            // Only answers are accepted, unlike the library, which also takes a remote offer.
            check(description.type == SdpType.ANSWER) { "Only answers are taken here" }
            check(description.sdp.startsWith("v=0")) { "Not an SDP answer" }
            val offered = mids(offer.sdp)
            val answered = sections(description.sdp).filter { it.mid in offered }
            check(answered.isNotEmpty()) { "The answer matches no offered media section" }
            val (width, height) = imageSize(description.sdp)
            scope.launch {
                // The state reaches Connected with no ICE connectivity checks, whereas the library
                // connects only once a candidate pair succeeds.
                setConnection(PeerConnectionState.Connecting)
                answered.filter { it.sends }.forEach { section ->
                    val track = when (section.kind) {
                        TrackKind.Video -> VideoTrack(width, height).also { remoteVideo = it }
                        TrackKind.Audio -> AudioTrack()
                    }
                    trackEvents.emit(TrackEvent(track))
                }
                setConnection(PeerConnectionState.Connected)
                remoteVideo?.let { video ->
                    while (isActive) {
                        // A frame is made every 40 ms with no media received, where the library
                        // delivers decoded frames as they arrive.
                        delay(FrameIntervalMillis)
                        video.deliverFrame()
                    }
                }
            }
            Unit
        }
    }

    /** The inbound video statistics of the frames received so far; null before any video arrived. */
    suspend fun getStats(): RtcStatsReport? {
        // Counts are derived from frames with fixed packets and jitter per frame, unlike the
        // library's measured statistics.
        val video = remoteVideo ?: return null
        val frames = video.framesDecoded
        val inbound = RtcStats(
            type = "inbound-rtp",
            members = mapOf(
                "kind" to "video",
                "framesDecoded" to frames,
                "packetsReceived" to frames * PacketsPerFrame,
                "jitterBufferEmittedCount" to frames,
                "jitterBufferDelay" to frames * JitterPerFrameSeconds,
            ),
        )
        return RtcStatsReport(mapOf("inbound-video" to inbound))
    }

    fun close() {
        connectionState = PeerConnectionState.Closed
        scope.cancel()
    }

    private suspend fun setGathering(state: IceGatheringState) {
        iceGatheringState = state
        gatheringStates.emit(state)
    }

    private suspend fun setConnection(state: PeerConnectionState) {
        connectionState = state
        connectionStates.emit(state)
    }

    private fun offerSdp(sections: List<Pair<TrackKind, RtpTransceiverDirection>>): String = buildString {
        append("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        append("a=group:BUNDLE ${sections.indices.joinToString(" ")}\r\n")
        sections.forEachIndexed { mid, (kind, direction) ->
            val (media, codec) = if (kind == TrackKind.Video) "video" to "96 H264/90000" else "audio" to "111 opus/48000/2"
            append("m=$media 9 UDP/TLS/RTP/SAVPF ${codec.substringBefore(' ')}\r\nc=IN IP4 0.0.0.0\r\n")
            append("a=mid:$mid\r\na=${direction.sdpName}\r\na=rtpmap:$codec\r\n")
            append("a=ice-ufrag:$iceUfrag\r\na=ice-pwd:${iceUfrag.reversed()}pwd\r\na=setup:actpass\r\na=rtcp-mux\r\n")
        }
    }

    /** Adds a host candidate, and one per STUN/TURN server configured, to each media section. */
    private fun withCandidates(sdp: String): String {
        // Candidates are written from the server URLs with port 3478, without contacting any STUN
        // or TURN server as the library does.
        val servers = iceServers.flatMap { it.urls }.mapNotNull { url ->
            val host = url.substringAfter(':').substringBefore('?').substringBeforeLast(':')
            when {
                url.startsWith("stun:") -> "$host 3478 typ srflx"
                url.startsWith("turn:") || url.startsWith("turns:") -> "$host 3478 typ relay"
                else -> null
            }
        }
        val candidates = (listOf("127.0.0.1 9 typ host") + servers).mapIndexed { index, candidate ->
            "a=candidate:${index + 1} 1 udp ${2_122_260_223 - index} $candidate\r\n"
        }.joinToString("") + "a=end-of-candidates\r\n"
        return sdp.split("\r\nm=").joinToString("\r\nm=") { part ->
            if (part.startsWith("v=")) part else part.trimEnd('\r', '\n') + "\r\n" + candidates.trimEnd('\r', '\n')
        }.trimEnd('\r', '\n') + "\r\n"
    }

    private class Section(val kind: TrackKind, val mid: String, val sends: Boolean)

    private fun sections(sdp: String): List<Section> = sdp.split("\nm=").drop(1).mapNotNull { part ->
        val kind = when (part.substringBefore(' ')) {
            "video" -> TrackKind.Video
            "audio" -> TrackKind.Audio
            else -> return@mapNotNull null
        }
        val lines = part.lines().map { it.trim() }
        val mid = lines.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:") ?: return@mapNotNull null
        // Without a direction attribute a section is sendrecv.
        val sends = lines.none { it == "a=recvonly" || it == "a=inactive" }
        Section(kind, mid, sends)
    }

    private fun mids(sdp: String): Set<String> = sections(sdp).map { it.mid }.toSet()

    private fun imageSize(sdp: String): Pair<Int, Int> =
        ImageAttrRegex.find(sdp)?.destructured?.let { (w, h) -> w.toInt() to h.toInt() } ?: (1280 to 720)

    private val RtpTransceiverDirection.sdpName: String
        get() = name.lowercase()

    private companion object {
        const val FrameIntervalMillis = 40L
        const val PacketsPerFrame = 4L
        const val JitterPerFrameSeconds = 0.04
        val ImageAttrRegex = Regex("""a=imageattr:\S+ send \[x=(\d+),y=(\d+)]""")
    }
}
