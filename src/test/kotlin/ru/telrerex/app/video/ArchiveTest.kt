/*
 * Drives the camera screen's archive through VideoFixture. It uses two recordings, one from 5 h to
 * 3 h ago and one from 2 h to 30 min ago, and a motion event 4 h ago. The tests step the timeline
 * by day, seek to picked times and to the event, and switch to live. They check which chunk the
 * recorded player was handed: its PlayerView is found in the view tree, and its media item URI's
 * start, duration, format and height parameters are read. The default time zone is changed before
 * each test and restored after it.
 */
package ru.telrerex.app.video

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.unit.dp
import androidx.media3.ui.PlayerView
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.server.HomeState

class ArchiveTest : VideoFixture() {
    private val defaultZone = TimeZone.getDefault()
    /**
     * Truncated to whole seconds so instants built from it equal the start parameter parsed back
     * from chunk URLs.
     */
    private val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    private lateinit var earlier: standin.server.VideoState.Recording
    private lateinit var later: standin.server.VideoState.Recording

    @Before
    fun recordings() {
        // A zone where it is now about noon, so every time below falls on today's date.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - now.atZone(ZoneOffset.UTC).hour)))
        earlier = video.addRecording("cameras", camera.id, now.minusSeconds(5 * 3_600), 2 * 3_600.0)
        later = video.addRecording("cameras", camera.id, now.minusSeconds(2 * 3_600), 5_400.0)
        state.home.events += HomeState.Event(
            id = state.nextId(), userId = user.id, kind = "motion", category = "camera_events", title = "Движение во дворе",
            createdAt = now.minusSeconds(4 * 3_600), cameraId = camera.id, archiveAt = now.minusSeconds(4 * 3_600).toString(),
        )
    }

    @After
    fun restoreZone() = TimeZone.setDefault(defaultZone)

    private fun playerView(): PlayerView? {
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(compose.activity.window.decorView)
    }

    /** The chunk the recorded player was handed. */
    private fun chunk(): Uri? {
        var uri: Uri? = null
        // The player is read on the UI thread, and the local var carries the URI out.
        compose.runOnUiThread { uri = playerView()?.player?.currentMediaItem?.localConfiguration?.uri }
        return uri
    }

    private fun chunkStart(): Instant? = chunk()?.getQueryParameter("start")?.let(Instant::parse)

    private fun local(instant: Instant) = ZonedDateTime.ofInstant(instant, TimeZone.getDefault().toZoneId())

    /** The timeline's window caption, "dd.mm.yyyy — dd.mm.yyyy". */
    private fun window() = compose.onAllNodesWithText(" — ", substring = true).fetchSemanticsNodes().single().config[SemanticsProperties.Text].joinToString()

    private fun pickTime(hour: Int, minute: Int, second: Int) {
        compose.onNodeWithText("Дата и время").performScrollTo().performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        // The set-text fields are taken in order as hour, minute and second, each zero-padded to
        // two digits, so 7 becomes "07".
        listOf(hour, minute, second).forEachIndexed { index, value -> fields[index].performTextReplacement(value.toString().padStart(2, '0')) }
        compose.onNodeWithText("Открыть").performClick()
    }

    @Test
    fun theTimelineShowsTheDaysRecordingsAndEventsStepsByDayAndSeeksToAChosenTime() {
        showCamera()
        // Today's window shows the event and no "no recordings" notice.
        waitFor { exists("Движение во дворе") && !exists("За доступный период записей нет") }
        val today = window()

        compose.onNodeWithText("‹").performScrollTo().performClick()
        // The previous day has no recordings or events, and its caption differs from today's.
        waitFor { exists("За доступный период записей нет") && !exists("Движение во дворе") }
        assertTrue(window() != today)
        compose.onNodeWithText("›").performScrollTo().performClick()
        waitFor { exists("Движение во дворе") && !exists("За доступный период записей нет") }
        assertEquals(today, window())

        // A chosen date and time seeks there.
        val chosen = local(now.minusSeconds(90 * 60)).withNano(0)
        pickTime(chosen.hour, chosen.minute, chosen.second)
        waitFor { chunkStart() == chosen.toInstant() }
        compose.onNodeWithText("Live").performScrollTo().performClick()
        // Going live removes the recorded player from the view tree.
        waitFor { exists("● Прямой эфир") && playerView() == null }

        // A time later today is taken as now, which is live.
        pickTime(chosen.hour, chosen.minute, chosen.second)
        waitFor { exists("Live") }
        pickTime(23, 59, 59)
        // A time past the current one switches to live: the live label appears and the Live button
        // goes away.
        waitFor { exists("● Прямой эфир") && !exists("Live") }

        // The event's button seeks to the event alone, not also to the timeline under the press.
        val eventTime = now.minusSeconds(4 * 3_600)
        compose.onNodeWithText("Движение во дворе").performScrollTo().performClick()
        waitFor { chunk() != null }
        // The event lies inside the earlier recording, so the chunk starts exactly at its
        // archiveAt.
        assertEquals(eventTime, chunkStart())
        // A pinch on the timeline only zooms it: lifting the fingers seeks nowhere.
        val row = compose.onNodeWithText("Движение во дворе").performScrollTo().fetchSemanticsNode().boundsInRoot
        // The pinch is centred 60 dp left of the event's row at its vertical centre, with the
        // fingers moving apart vertically from 20 px to 120 px.
        val label = Offset(row.left - with(compose.density) { 60.dp.toPx() }, row.center.y)
        compose.onRoot().performTouchInput {
            pinch(label - Offset(0f, 10f), label - Offset(0f, 60f), label + Offset(0f, 10f), label + Offset(0f, 60f))
        }
        compose.waitForIdle()
        assertEquals(eventTime, chunkStart())
    }

    @Test
    fun recordedChunksGoToTheRecordedPlayerAndTheNextOneFollowsAcrossAGap() {
        // The camera gets a 480 stream as well, so the quality menu used at the end has an SD
        // choice.
        camera.streams = mapOf("whep" to "cameras/${camera.id}/whep", "whep_480" to "cameras/${camera.id}/whep_480")
        // Opened from an event 1.5 s before the earlier recording ends.
        controller.archiveSeekMillis = earlier.end.toEpochMilli() - 1_500
        showCamera()
        waitFor { chunk() != null }
        val first = chunk()!!
        assertEquals(earlier.end.minusMillis(1_500), first.getQueryParameter("start")?.let(Instant::parse))
        // Only 1.5 s remain in the earlier recording, so the chunk is cut to 1.5 s.
        assertEquals("1.5", first.getQueryParameter("duration"))
        assertEquals("mpegts", first.getQueryParameter("format"))
        assertTrue(first.toString().startsWith(server.baseUrl + "cameras/${camera.id}/recordings/${earlier.id}?"))
        // The stand-in answers only bearer-authorised requests, so the player sent the token.
        waitFor { video.chunksServed.any { it.recordingId == earlier.id } }

        // When the chunk has played, the next one starts where the later recording does.
        waitFor {
            // Each poll idles the main looper for 100 ms, so the player's clock runs through the
            // short chunk.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The hour-long gap is skipped, and the next chunk starts exactly at the later
            // recording's start.
            chunkStart() == later.start
        }

        // In SD the chunk asks for 480 lines.
        compose.onNodeWithText("HD").performClick()
        compose.onNodeWithText("SD · до 480p").performClick()
        waitFor { chunk()?.getQueryParameter("height") == "480" }
        // Switching quality keeps playback in the later recording.
        assertTrue(chunk().toString().startsWith(server.baseUrl + "cameras/${camera.id}/recordings/${later.id}?"))
    }
}
