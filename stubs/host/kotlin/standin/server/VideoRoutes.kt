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

/** MPEG-TS of [seconds]: 188-byte packets (sync byte 0x47, PID 0x100, running continuity counter), 50 a second. */
private fun transportStream(seconds: Double): ByteArray {
    val packets = maxOf(1, (seconds * 50).toInt())
    val out = ByteBuffer.allocate(packets * 188)
    repeat(packets) { index ->
        out.put(0x47).put(0x41).put(0x00).put((0x10 or (index and 0x0F)).toByte())
        repeat(184) { out.put(0xFF.toByte()) }
    }
    return out.array()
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
