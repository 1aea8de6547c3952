/*
 * Video endpoints of the server stand-in (see StandInServer.kt), for cameras and intercoms alike:
 * the WHEP endpoints of their streams (OPTIONS with the ICE servers as Link headers, POST of an SDP
 * offer answered 201 with an SDP answer and the session's Location, DELETE of the session), the
 * recording spans of a time range, the recorded MPEG-TS chunks those spans name, and MP4 clips of a
 * recorded interval. Answers are computed from ServerState.video (VideoState.kt) and the devices of
 * ServerState.home.
 */
package standin.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.options
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.nio.ByteBuffer
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun Route.videoRoutes(state: ServerState) {
    val video = state.video
    for (kind in listOf("cameras", "intercoms")) route("$kind/{id}") {
        options("{stream}") {
            val user = call.requireUser(state) ?: return@options
            if (call.device(state, user, kind, stream = true) == null) return@options
            synchronized(video) {
                video.iceServers.forEach { server ->
                    val credentials = server.username?.let { "; username=\"$it\"; credential=\"${server.credential.orEmpty()}\"; credential-type=\"password\"" }
                    call.response.header(HttpHeaders.Link, "<${server.url}>; rel=\"ice-server\"${credentials.orEmpty()}")
                }
            }
            call.respond(HttpStatusCode.NoContent)
        }
        post("{stream}") {
            val user = call.requireUser(state) ?: return@post
            val device = call.device(state, user, kind, stream = true) ?: return@post
            val offer = call.receiveText()
            // Only the first line and the presence of an m= line are checked, and the offer is not
            // otherwise parsed; a real WHEP server has to parse the offer in order to build its
            // SDP answer, so it rejects offers this check lets through.
            if (!offer.startsWith("v=0") || "\nm=" !in offer) {
                return@post call.respondText("not an SDP offer", status = HttpStatusCode.BadRequest)
            }
            // An offline device publishes nothing, so its stream can't be read (as MediaMTX answers).
            if (!device.online) return@post call.respondText("no one is publishing to this path", status = HttpStatusCode.NotFound)
            val session = video.openSession(user.id, kind, device.id, call.parameters["stream"]!!, offer)
            call.response.header(HttpHeaders.Location, "/api/$kind/${device.id}/${session.stream}/${session.id}")
            call.respondText(session.answer, ContentType("application", "sdp"), HttpStatusCode.Created)
        }
        delete("{stream}/{session}") {
            val user = call.requireUser(state) ?: return@delete
            val session = synchronized(video) { video.sessions[call.parameters["session"]] }
            if (session == null || session.userId != user.id || session.kind != kind) {
                return@delete call.respondText("no such session", status = HttpStatusCode.NotFound)
            }
            video.closeSession(session.id)
            call.respond(HttpStatusCode.OK)
        }
        get("recordings") {
            val user = call.requireUser(state) ?: return@get
            val device = call.device(state, user, kind) ?: return@get
            val q = call.request.queryParameters
            val from = q["start"]?.let { runCatching { Instant.parse(it) }.getOrNull() }
            val to = q["end"]?.let { runCatching { Instant.parse(it) }.getOrNull() }
            if (from == null || to == null) return@get call.respondText("start and end are required", status = HttpStatusCode.BadRequest)
            val root = call.apiRoot()
            call.respondJson(JsonArray(video.recordingsOf(kind, device.id, from, to).map { span ->
                buildJsonObject {
                    put("start", span.start.toString())
                    put("duration", span.durationSeconds)
                    put("url", "$root$kind/${device.id}/recordings/${span.id}")
                }
            }))
        }
        get("recordings/{recording}") {
            val user = call.requireUser(state) ?: return@get
            val device = call.device(state, user, kind) ?: return@get
            val span = synchronized(video) {
                video.recordings.firstOrNull { it.id == call.parameters["recording"]?.toLongOrNull() && it.kind == kind && it.deviceId == device.id }
            } ?: return@get call.respondText("no such recording", status = HttpStatusCode.NotFound)
            val q = call.request.queryParameters
            val start = q["start"]?.let { runCatching { Instant.parse(it) }.getOrNull() }
            val duration = q["duration"]?.toDoubleOrNull()
            val height = q["height"]?.toIntOrNull()
            val end = start?.plusMillis(((duration ?: 0.0) * 1_000).toLong())
            if (start == null || duration == null || duration <= 0.0 || duration > 30.0 || q["format"] != "mpegts" ||
                start.isBefore(span.start) || end!!.isAfter(span.end)
            ) {
                return@get call.respondText("a chunk is 30 s at most of one recording, as mpegts", status = HttpStatusCode.BadRequest)
            }
            synchronized(video) { video.chunksServed += VideoState.ChunkRequest(span.id, start, duration, height) }
            // Unlike a recorder, these bytes hold no recorded video. Every chunk repeats one
            // built-in 320×240 frame at 5 frames a second, whatever the span or start. The height
            // parameter is only logged in chunksServed and does not change the output.
            call.respondBytes(transportStream(duration), ContentType("video", "mp2t"))
        }
        get("clip") {
            val user = call.requireUser(state) ?: return@get
            val device = call.device(state, user, kind) ?: return@get
            val q = call.request.queryParameters
            val start = q["start"]?.let { runCatching { Instant.parse(it) }.getOrNull() }
            val duration = q["duration"]?.toDoubleOrNull()
            if (start == null || duration == null || duration < 1.0 || duration > 600.0) {
                return@get call.respondText("a clip lasts 1 s to 10 min", status = HttpStatusCode.BadRequest)
            }
            if (!video.covers(kind, device.id, start, start.plusMillis((duration * 1_000).toLong()))) {
                return@get call.respondText("the interval is not fully recorded", status = HttpStatusCode.NotFound)
            }
            // Unlike a recorded clip, this MP4 has no track: its moov holds only an mvhd carrying
            // the asked duration, and its mdat is zero-filled, so there is nothing for a player to
            // decode.
            call.respondBytes(mp4(duration), ContentType.Video.MP4)
        }
    }
}

/** A camera or intercom the caller may watch: its online flag and stream keys. */
private class Device(val id: Long, val online: Boolean, val streams: Set<String>)

/** The device of the path, or null after answering 404; with [stream], the path's stream must be one of it. */
private suspend fun ApplicationCall.device(state: ServerState, user: ServerState.User, kind: String, stream: Boolean = false): Device? {
    val id = parameters["id"]?.toLongOrNull()
    val device = synchronized(state.home) {
        if (kind == "cameras") {
            state.home.camerasOf(user).firstOrNull { it.id == id }?.let { Device(it.id, it.online, it.streams.keys) }
        } else {
            state.home.intercomsOf(user).firstOrNull { it.id == id }?.let { Device(it.id, it.online, it.streams.keys) }
        }
    }?.takeIf { !stream || parameters["stream"] in it.streams }
    if (device == null) respondText("not found", status = HttpStatusCode.NotFound)
    return device
}

private fun ApplicationCall.apiRoot() = "http://${request.host()}:${request.port()}/api/"

/**
 * MPEG-TS of [seconds] of 320×240 H.264 at 5 frames a second: a PAT, a PMT (one AVC stream on PID
 * 0x100, which also carries the PCR) and one PES per frame, each access unit with its SPS and PPS.
 */
private fun transportStream(seconds: Double): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    val counters = IntArray(0x2000)
    fun packet(pid: Int, payload: ByteArray, start: Boolean, pcr: Long? = null) {
        val adaptation = pcr?.let { byteArrayOf(0x50) + ByteBuffer.allocate(8).putLong((it shl 15) or (0x3F shl 9)).array().copyOfRange(2, 8) } ?: ByteArray(0)
        val stuffing = 184 - payload.size - (if (pcr != null || payload.size < 184) 1 + adaptation.size else 0)
        val hasAdaptation = pcr != null || payload.size < 184
        out.write(0x47)
        out.write((if (start) 0x40 else 0) or (pid shr 8))
        out.write(pid and 0xFF)
        out.write((if (hasAdaptation) 0x30 else 0x10) or (counters[pid]++ and 0x0F))
        if (hasAdaptation) {
            out.write(adaptation.size + stuffing)
            out.write(adaptation)
            repeat(stuffing) { out.write(0xFF) }
        }
        out.write(payload)
    }
    fun section(tableId: Int, id: Int, body: ByteArray): ByteArray {
        val head = byteArrayOf(tableId.toByte(), (0xB0 or ((body.size + 9) shr 8)).toByte(), (body.size + 9).toByte(), (id shr 8).toByte(), id.toByte(), 0xC1.toByte(), 0, 0)
        return byteArrayOf(0) + head + body + ByteBuffer.allocate(4).putInt(crc32Mpeg(head + body)).array()
    }
    packet(0, section(0x00, 1, byteArrayOf(0, 1, 0xF0.toByte(), 0)), start = true)
    packet(0x1000, section(0x02, 1, byteArrayOf(0xE1.toByte(), 0, 0xF0.toByte(), 0, 0x1B, 0xE1.toByte(), 0, 0xF0.toByte(), 0)), start = true)
    val nal = byteArrayOf(0, 0, 0, 1)
    val accessUnit = nal + byteArrayOf(0x09, 0xF0.toByte()) + nal + AvcSps + nal + AvcPps + nal + byteArrayOf(0x65, 0x88.toByte(), 0x84.toByte(), 0x00, 0x33)
    repeat(maxOf(1, (seconds * 5).toInt())) { frame ->
        val pts = frame * 18_000L
        val ptsBytes = byteArrayOf((0x21 or ((pts shr 29) and 0x0E).toInt()).toByte(), (pts shr 22).toByte(), ((pts shr 14) or 1).toByte(), (pts shr 7).toByte(), ((pts shl 1) or 1).toByte())
        val pes = byteArrayOf(0, 0, 1, 0xE0.toByte(), 0, 0, 0x80.toByte(), 0x80.toByte(), 5) + ptsBytes + accessUnit
        packet(0x100, pes, start = true, pcr = pts)
    }
    return out.toByteArray()
}

/** A baseline-profile SPS (level 1.3) of 320×240 (POC type 2, one reference frame) and its PPS. */
private val AvcSps = byteArrayOf(0x67, 0x42, 0xC0.toByte(), 0x0D, 0xDA.toByte(), 0x05, 0x07, 0xE4.toByte())
private val AvcPps = byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())

/** The MPEG-2 CRC-32 (polynomial 0x04C11DB7, no reflection) that closes PSI sections. */
private fun crc32Mpeg(data: ByteArray): Int {
    var crc = -1
    for (byte in data) {
        crc = crc xor ((byte.toInt() and 0xFF) shl 24)
        repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
    }
    return crc
}

/** An MP4 of [seconds]: ftyp, a moov whose mvhd carries the duration (timescale 1000), and an mdat. */
private fun mp4(seconds: Double): ByteArray {
    val ftyp = box("ftyp", "isom".toByteArray() + ByteBuffer.allocate(4).putInt(512).array() + "isomiso2mp41".toByteArray())
    val mvhd = box("mvhd", ByteBuffer.allocate(100).apply {
        putInt(0); putInt(0); putInt(0); putInt(1_000); putInt((seconds * 1_000).toInt()); putInt(0x00010000); putShort(0x0100)
    }.array())
    val mdat = box("mdat", ByteArray(maxOf(1, (seconds * 1_000).toInt())))
    return ftyp + box("moov", mvhd) + mdat
}

private fun box(type: String, payload: ByteArray): ByteArray =
    ByteBuffer.allocate(8 + payload.size).putInt(8 + payload.size).put(type.toByteArray()).put(payload).array()
