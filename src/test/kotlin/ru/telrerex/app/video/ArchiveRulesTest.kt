/*
 * Unit checks of the archive's pure helpers, on two recordings covering 0–70 s and 100–160 s. They
 * cover span lookup and snapping, chunk scheduling and URLs, clip limits, timeline rows and drags,
 * and the zoom, pan and rotation transform. No app or server runs, and every expected value
 * follows from the fixtures' millisecond numbers.
 */
package ru.telrerex.app.video

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import io.ktor.http.Url
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.telrerex.app.features.home.ClipRecording
import ru.telrerex.app.features.home.EventDto
import ru.telrerex.app.features.home.RecordingClip
import ru.telrerex.app.features.home.RecordingSpan
import ru.telrerex.app.features.home.RecordingSpanDto
import ru.telrerex.app.features.home.VideoTransform
import ru.telrerex.app.features.home.clipForInterval
import ru.telrerex.app.features.home.isAtLiveEdge
import ru.telrerex.app.features.home.nearestAvailable
import ru.telrerex.app.features.home.nextPlaybackChunk
import ru.telrerex.app.features.home.positionAfterTimelineDrag
import ru.telrerex.app.features.home.rotatedVideoSize
import ru.telrerex.app.features.home.spanAt
import ru.telrerex.app.features.home.timelineEventGroups
import ru.telrerex.app.features.home.toRecordingSpans
import ru.telrerex.app.features.home.urlAt

class ArchiveRulesTest {
    /**
     * The span URL carries a token and a height; urlAt keeps the token but drops this height.
     */
    private val first = RecordingSpan(0, 70_000, "http://h/rec/1?token=x&height=720")
    private val second = RecordingSpan(100_000, 160_000, "http://h/rec/2")
    private val spans = listOf(first, second)

    @Test
    fun spansAreLookedUpHalfOpenAndSnapToTheNearestRecordedTime() {
        assertEquals(first, spans.spanAt(69_999))
        // The end bound is exclusive, so 70 000 falls in the gap.
        assertNull(spans.spanAt(70_000))
        assertEquals(50_000L, spans.nearestAvailable(50_000))
        // 80 000 is 10 s after first ends and 20 s before second starts, so it snaps back to
        // first's last millisecond, 69 999.
        assertEquals(69_999L, spans.nearestAvailable(80_000))
        // 95 000 is 25 s from first's end but 5 s from second's start, so it snaps forward to 100
        // 000.
        assertEquals(100_000L, spans.nearestAvailable(95_000))
        assertNull(emptyList<RecordingSpan>().nearestAvailable(1))
        // Chunks step 30 s: 0 → 30 000 → 60 000. From 60 000 first ends at 70 000, so the next
        // chunk is second's start. From 150 000 no span follows, so the result is null.
        assertEquals(listOf(30_000L, 60_000L, 100_000L, null), listOf(0L, 30_000L, 60_000L, 150_000L).map(spans::nextPlaybackChunk))
        // At the last millisecond of the last span, the boolean argument alone decides the result.
        assertEquals(true to false, spans.isAtLiveEdge(159_999, true) to spans.isAtLiveEdge(159_999, false))
        // Unparsable, non-positive and blank-url spans are dropped; the rest come sorted.
        val dtos = listOf(
            RecordingSpanDto("1970-01-01T00:01:40Z", 60.0, "http://h/rec/2"),
            RecordingSpanDto("1970-01-01T00:00:00Z", 70.0, "http://h/rec/1?token=x&height=720"),
            RecordingSpanDto("not a time", 5.0, "u"), RecordingSpanDto("1970-01-01T00:00:00Z", 0.0, "u"), RecordingSpanDto("1970-01-01T00:00:00Z", 5.0, " "),
        )
        // DTO starts are ISO times plus seconds: 00:01:40 is 100 000 ms, and 60 s ends it at 160
        // 000. The unparsable, zero-length and blank-URL entries vanish, and sorting puts the 0 ms
        // span first.
        assertEquals(spans, dtos.toRecordingSpans())
    }

    @Test
    fun chunkUrlsLastAtMost30SecondsWithinTheirSpan() {
        val middle = Url(first.urlAt(10_000))
        assertEquals("1970-01-01T00:00:10Z", middle.parameters["start"])
        // At 10 000 there are 60 s left in the span, so the full 30 s applies.
        assertEquals("30.0", middle.parameters["duration"])
        assertEquals("mpegts", middle.parameters["format"])
        assertEquals("x", middle.parameters["token"])
        assertNull(middle.parameters["height"])
        // Near the end the start is kept a second before it, and the chunk stops at the span end.
        val end = Url(first.urlAt(69_800, height = 480))
        assertEquals("1970-01-01T00:01:09Z", end.parameters["start"])
        assertEquals("1.0", end.parameters["duration"])
        // An explicit height is written as its own parameter, while the span URL's height is still
        // dropped as at 316.
        assertEquals("480", end.parameters["height"])
    }

    @Test
    fun clipsLastOneSecondToTenMinutesOverRecordedTimeOnly() {
        val live = ClipRecording(startMillis = 10_000, fromArchive = false)
        // A live clip needs at least 1 000 ms: 10 999 gives 999 ms and null, while 11 000 gives
        // exactly 1 000.
        assertNull(live.clipAt(10_999, null))
        assertEquals(RecordingClip(10_000, 1_000), live.clipAt(11_000, null))
        assertEquals(RecordingClip(10_000, 600_000), live.clipAt(610_000, null))
        // One millisecond over the 600 000 ms cap gives null, not a clamped clip.
        assertNull(live.clipAt(610_001, null))
        // An archive clip ends at the playback position, which may lie before its start.
        val archive = ClipRecording(startMillis = 50_000, fromArchive = true)
        // From a playback position of 20 000 with a recording start of 50 000, the clip is 20 000
        // to 50 000, i.e. 30 000 ms; with no position there is no clip.
        assertEquals(RecordingClip(20_000, 30_000), archive.clipAt(999_999, 20_000))
        assertNull(archive.clipAt(999_999, null))
        // The start is ISO time with percent-encoded colons, and the duration is in seconds, so 30
        // 500 ms becomes 30.5.
        assertEquals("http://h/clip?start=1970-01-01T00%3A00%3A20Z&duration=30.5", RecordingClip(20_000, 30_500).url("http://h/clip"))

        assertEquals(RecordingClip(10_000, 50_000), spans.clipForInterval(10_000, 60_000))
        // 60–110 s crosses the 70–100 s gap, so null; 10 000–10 500 is below one second.
        assertNull(spans.clipForInterval(60_000, 110_000))
        assertNull(spans.clipForInterval(10_000, 10_500))
        val overlapping = listOf(RecordingSpan(0, 400_000, "u"), RecordingSpan(300_000, 700_000, "u"))
        // Spans of 0–400 s and 300–700 s together cover 0–600 s without a gap, so exactly ten
        // minutes is allowed and 600 001 ms is not.
        assertEquals(RecordingClip(0, 600_000), overlapping.clipForInterval(0, 600_000))
        assertNull(overlapping.clipForInterval(0, 600_001))
    }

    @Test
    fun theTimelineWindowPlacesEventsAndDragsWithinTheRecordings() {
        // createdAt is empty, so rows can come only from archiveAt.
        fun event(id: Long, at: String?) = EventDto(id, "motion", "camera_events", "e$id", createdAt = "", archiveAt = at)
        // A one-hour range centred on 01:00: +30 min is row 0, the centre row 2, -30 min row 4.
        val groups = listOf(
            event(1, "1970-01-01T01:30:00Z"), event(2, "1970-01-01T01:00:00Z"), event(2, "1970-01-01T01:00:00Z"),
            event(3, "1970-01-01T00:30:00Z"), event(4, "1970-01-01T02:00:01Z"), event(5, null),
        ).timelineEventGroups(centerMillis = 3_600_000, rangeDurationMillis = 3_600_000)
        // Rows run from the latest time at the top to the earliest at the bottom. The duplicate id
        // 2 is listed once. Event 4, outside 00:30–01:30, and event 5, with no archiveAt, are left
        // out.
        assertEquals(listOf(listOf(1L), emptyList(), listOf(2L), emptyList(), listOf(3L)), groups.map { row -> row.map(EventDto::id) })
        // 82 px of 800 px over a one-hour range is 7.5 minutes back; drags stop at the recordings.
        val long = listOf(RecordingSpan(0, 7_200_000, "u"))
        assertEquals(3_150_000L, long.positionAfterTimelineDrag(3_600_000, 82f, 800f, 3_600_000))
        // A drag of 8 000 px on an 800 px width goes far past both ends. Positive dx moves back in
        // time and clamps at 0, and negative dx clamps at the last recorded millisecond, 7 199
        // 999.
        assertEquals(0L, long.positionAfterTimelineDrag(3_600_000, 8_000f, 800f, 3_600_000))
        assertEquals(7_199_999L, long.positionAfterTimelineDrag(3_600_000, -8_000f, 800f, 3_600_000))
    }

    @Test
    fun zoomStaysBetweenOneAndFiveTimesAndPanWithinTheEdges() {
        val viewport = IntSize(1000, 500)
        val zoomed = VideoTransform().gesture(viewport, centroid = Offset(500f, 250f), pan = Offset.Zero, zoom = 8f)
        // Zoom 8 from scale 1 is capped at 5.
        assertEquals(5f, zoomed.scale)
        val panned = zoomed.gesture(viewport, centroid = Offset(500f, 250f), pan = Offset(5_000f, -5_000f), zoom = 1f)
        // At scale 5 on 1000×500 the pan limit is (5−1)/2 of the size, ±2 000 by ±1 000, so the 5
        // 000 pan clamps there.
        assertEquals(Offset(2_000f, -1_000f), panned.translation)
        // Zooming below scale 1 resets to the default transform, translation included.
        assertEquals(VideoTransform(), panned.gesture(viewport, Offset(500f, 250f), Offset.Zero, zoom = 0.1f))
        // At scale 2 the limit is (2−1)/2 of the size, 500 by 250, so (900, 900) clamps to (500,
        // 250).
        assertEquals(Offset(500f, 250f), VideoTransform(2f, Offset(900f, 900f)).constrained(viewport).translation)
        // One quarter turn swaps width and height, while two turns keep the viewport's shape.
        assertEquals(IntSize(500, 1000) to viewport, rotatedVideoSize(viewport, 1) to rotatedVideoSize(viewport, 2))
    }
}
