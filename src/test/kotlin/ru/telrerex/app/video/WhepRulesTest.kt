/*
 * Checks the app's WHEP helpers without any UI. The first test covers how ICE servers are parsed
 * from Link header values and how the WHEP endpoint is chosen from a source map. The second covers
 * how WhepClient.createSession accepts only a 201 with a non-blank answer and resolves the
 * Location header against the request URL. The last covers reconnect delays and restart decisions.
 * The session test runs a real Ktor CIO server on a port the system assigns, calls it through an
 * OkHttp client and stops it in finally. Each VideoLatencyGuard keeps state between samples, so
 * every scenario gets its own instance.
 */
package ru.telrerex.app.video

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.telrerex.app.features.home.InboundVideoStats
import ru.telrerex.app.features.home.VideoLatencyGuard
import ru.telrerex.app.features.home.WhepClient
import ru.telrerex.app.features.home.WhepIceServer
import ru.telrerex.app.features.home.parseIceServers
import ru.telrerex.app.features.home.videoReconnectDelayMillis
import ru.telrerex.app.features.home.whepUrl

class WhepRulesTest {
    @Test
    fun iceServersComeOnlyFromIceServerLinks() {
        // Only entries with rel ice-server count. The rel match ignores case, an empty URI and an
        // entry without angle brackets are dropped, a comma inside the brackets does not split the
        // link, and the escaped quote in the credential becomes a plain quote.
        val servers = parseIceServers(
            listOf(
                "<turn:h.example:3478?transport=udp,tcp>; rel=\"ice-server\"; username=\"u\"; credential=\"p\\\"q\", </next>; rel=\"next\"",
                "<stun:h.example>; REL=\"ICE-SERVER\", <>; rel=\"ice-server\", plain; rel=\"ice-server\"",
            ),
        )
        assertEquals(
            listOf(
                WhepIceServer(listOf("turn:h.example:3478?transport=udp,tcp"), "u", "p\"q"),
                WhepIceServer(listOf("stun:h.example")),
            ),
            servers,
        )
        // The webrtc source gets whep appended after its trailing slash, with no doubled slash.
        assertEquals("http://h/cam/whep", whepUrl(mapOf("webrtc" to "http://h/cam/")))
        // When both keys are present, the whep entry wins over the webrtc one.
        assertEquals("http://h/w", whepUrl(mapOf("webrtc" to "http://h/cam", "whep" to "http://h/w")))
        // With neither key present, there is no endpoint.
        assertNull(whepUrl(emptyMap()))
    }

    @Test
    fun sessionNeedsA201WithAnAnswerAndResolvesItsLocation() {
        // A WHEP server whose answers differ by path: the Location forms, a 200, an empty answer.
        val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
            routing {
                post("/{path...}") {
                    // The tail route captures multi-segment paths such as root/whep, so one
                    // handler serves every case.
                    val path = call.parameters.getAll("path")!!.joinToString("/")
                    // Every path except ok gets 201, so ok isolates the rule that a 200 is refused
                    // even with a valid body.
                    val status = if (path == "ok") HttpStatusCode.OK else HttpStatusCode.Created
                    when (path) {
                        "abs" -> call.response.header(HttpHeaders.Location, "https://media.example/s/1")
                        "root/whep" -> call.response.header(HttpHeaders.Location, "/s/2")
                        "dir/whep" -> call.response.header(HttpHeaders.Location, "s/3")
                    }
                    // The empty path returns a single space, which checks that a blank answer is
                    // refused.
                    call.respondText(if (path == "empty") " " else "v=0\r\n", ContentType("application", "sdp"), status)
                }
            }
        }.start(wait = false)
        // Port 0 lets the system pick a free port; resolvedConnectors reports the one actually
        // bound.
        val port = runBlocking { server.resolvedConnectors().first().port }
        val base = "http://127.0.0.1:$port"
        val whep = WhepClient(HttpClient(OkHttp))
        try {
            runBlocking {
                // An absolute Location is kept as it is.
                assertEquals("https://media.example/s/1", whep.createSession("$base/abs", "t", "v=0").resourceUrl)
                // A Location starting with a slash replaces the whole path, giving base plus /s/2.
                assertEquals("$base/s/2", whep.createSession("$base/root/whep", "t", "v=0").resourceUrl)
                // A relative Location replaces the last segment: /dir/whep with s/3 gives
                // /dir/s/3.
                assertEquals("$base/dir/s/3", whep.createSession("$base/dir/whep", "t", "v=0").resourceUrl)
                // With no Location the session still succeeds, but it has no resource URL.
                assertNull(whep.createSession("$base/none", "t", "v=0").resourceUrl)
                for (refused in listOf("ok", "empty")) {
                    // The 200 and the blank answer make createSession throw, which runCatching
                    // turns into a failure.
                    assertTrue(runCatching { whep.createSession("$base/$refused", "t", "v=0") }.isFailure)
                }
            }
        } finally {
            // Zero grace and timeout stop the server immediately, even when an assertion above
            // failed.
            server.stop(0, 0)
        }
    }

    @Test
    fun reconnectsBackOffAndALaggingOrStalledStreamRestarts() {
        // The delay doubles per attempt from 1 s, with negative attempts treated like 0: attempt 3
        // gives 8 s, and attempt 4 would give 16 s but is capped at 10 s.
        assertEquals(listOf(1_000L, 1_000L, 2_000L, 4_000L, 8_000L, 10_000L, 10_000L), listOf(-1, 0, 1, 2, 3, 4, 9).map(::videoReconnectDelayMillis))

        val steady = VideoLatencyGuard()
        // 25 frames a second, 40 ms each in the jitter buffer.
        assertTrue((1..5).none { steady.shouldRestart(InboundVideoStats(it * 1.0, it * 25L, it * 25L, it * 100L)) })

        // The samples are cumulative: the delay grows by 6.0 s while 10 frames are added, which is
        // 0.6 s per frame. The first sample only sets the baseline.
        val lagging = VideoLatencyGuard()
        // From the second sample on, each new frame waited 0.6 s: two lagging samples in a row restart.
        assertEquals(listOf(false, false, true), (0..2).map { lagging.shouldRestart(InboundVideoStats(it * 6.0, it * 10L, it * 10L, it * 40L)) })

        val stalled = VideoLatencyGuard()
        // Packets keep coming but nothing decodes; a healthy sample in between resets the count.
        val samples = listOf(InboundVideoStats(0.0, 0, 10, 40), InboundVideoStats(0.0, 0, 10, 80), InboundVideoStats(0.4, 10, 20, 120), InboundVideoStats(0.4, 10, 20, 160), InboundVideoStats(0.4, 10, 20, 200))
        // Samples 2 and 4 each follow a sample with no new decoded frames; sample 3 decodes 10 and
        // resets the count, so only sample 5, the second stalled one in a row, restarts.
        assertEquals(listOf(false, false, false, false, true), samples.map(stalled::shouldRestart))
    }
}
