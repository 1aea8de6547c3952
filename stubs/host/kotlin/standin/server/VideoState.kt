/*
 * The server stand-in's video data, referenced from ServerState as `video`: the ICE servers its WHEP
 * endpoints advertise, the open WHEP sessions, the recording spans of each camera and intercom, and the
 * recorded chunks it served. Part of the stand-in for the app's server (see StandInServer.kt); the
 * answers of VideoRoutes.kt are computed from it. Cameras and intercoms themselves are HomeState's.
 */
package standin.server

import java.time.Instant
import java.util.UUID

class VideoState(private val server: ServerState) {
    class IceServer(val url: String, val username: String? = null, val credential: String? = null)

    /** One WHEP resource: [stream] is the stream key of the device (`whep`, `whep_480`, …). */
    class Session(val id: String, val userId: Long, val kind: String, val deviceId: Long, val stream: String, val offer: String, val answer: String)

    /** A recorded span of a camera (`kind` = "cameras") or intercom ("intercoms"). */
    class Recording(val id: Long, val kind: String, val deviceId: Long, val start: Instant, val durationSeconds: Double) {
        val end: Instant get() = start.plusMillis((durationSeconds * 1_000).toLong())
    }

    class ChunkRequest(val recordingId: Long, val start: Instant, val durationSeconds: Double, val height: Int?)

    val iceServers = mutableListOf(IceServer("turn:127.0.0.1:3478?transport=udp", "webrtc", "webrtc-secret"))
    val sessions = mutableMapOf<String, Session>()
    val recordings = mutableListOf<Recording>()
    val chunksServed = mutableListOf<ChunkRequest>()

    @Synchronized
    fun addRecording(kind: String, deviceId: Long, start: Instant, durationSeconds: Double) =
        Recording(server.nextId(), kind, deviceId, start, durationSeconds).also { recordings += it }

    @Synchronized
    fun openSession(userId: Long, kind: String, deviceId: Long, stream: String, offer: String): Session {
        val (width, height) = frameSize(stream)
        val session = Session(UUID.randomUUID().toString(), userId, kind, deviceId, stream, offer, answerFor(offer, width, height))
        sessions[session.id] = session
        return session
    }

    @Synchronized
    fun closeSession(id: String): Session? = sessions.remove(id)

    /** Spans of the device that overlap [from, to], oldest first. */
    @Synchronized
    fun recordingsOf(kind: String, deviceId: Long, from: Instant, to: Instant) = recordings
        .filter { it.kind == kind && it.deviceId == deviceId && it.start.isBefore(to) && it.end.isAfter(from) }
        .sortedBy { it.start }

    /** True when the device's spans cover [from, to] with no gap. */
    @Synchronized
    fun covers(kind: String, deviceId: Long, from: Instant, to: Instant): Boolean {
        var coveredUntil = from
        for (span in recordingsOf(kind, deviceId, from, to)) {
            if (span.start.isAfter(coveredUntil)) return false
            if (span.end.isAfter(coveredUntil)) coveredUntil = span.end
        }
        return !coveredUntil.isBefore(to)
    }

    /** A `_480` stream is the 480p rendition; the others are 720p. */
    fun frameSize(stream: String): Pair<Int, Int> = if (stream.endsWith("_480")) 854 to 480 else 1280 to 720

    /**
     * The answer to [offer]: each offered media section is answered in kind, sending what the offer
     * receives, with this server's ICE credentials and host candidate; video names its frame size.
     */
    private fun answerFor(offer: String, width: Int, height: Int): String = buildString {
        val ufrag = UUID.randomUUID().toString().take(8)
        append("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        offer.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("a=group:BUNDLE") }?.let { append(it).append("\r\n") }
        for (section in offer.split("\nm=").drop(1)) {
            val lines = section.lines().map { it.trim() }
            val media = lines.first().substringBefore(' ')
            val payload = lines.first().split(' ').getOrNull(3) ?: continue
            val direction = when {
                "a=recvonly" in lines -> "sendonly"
                "a=sendonly" in lines -> "recvonly"
                "a=inactive" in lines -> "inactive"
                else -> "sendrecv"
            }
            append("m=$media 9 UDP/TLS/RTP/SAVPF $payload\r\nc=IN IP4 127.0.0.1\r\n")
            lines.firstOrNull { it.startsWith("a=mid:") }?.let { append(it).append("\r\n") }
            append("a=$direction\r\n")
            lines.firstOrNull { it.startsWith("a=rtpmap:$payload ") }?.let { append(it).append("\r\n") }
            if (media == "video") append("a=imageattr:$payload send [x=$width,y=$height]\r\n")
            append("a=ice-ufrag:$ufrag\r\na=ice-pwd:${ufrag.reversed()}server\r\na=setup:passive\r\na=rtcp-mux\r\n")
            append("a=candidate:1 1 udp 2130706431 127.0.0.1 8189 typ host\r\na=end-of-candidates\r\n")
        }
    }
}
