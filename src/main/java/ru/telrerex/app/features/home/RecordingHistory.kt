/*
 * Turns recording and event DTOs into sorted time spans and grouped event markers, then draws them
 * on a vertical, zoomable timeline where later times sit higher. RecordingTimelinePanel holds the
 * zoom level and wraps RecordingTimeline, which maps between milliseconds and pixels, handles
 * taps, vertical scrubbing and pinch zoom, and reports the chosen moment through onSeek. The span
 * helpers decide where playback may start and build chunk URLs of up to 30 seconds, and
 * nextPlaybackChunk walks from chunk to chunk across spans. Several helpers rely on spans sorted
 * by start, which toRecordingSpans guarantees.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.ZoomIn
import androidx.compose.material.icons.rounded.ZoomOut
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.ktor.http.URLBuilder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import ru.telrerex.app.ui.theme.TelreRexDimens

/**
 * Length of one playback request: urlAt caps a chunk at this many milliseconds, and
 * nextPlaybackChunk advances by it.
 */
internal const val PlaybackChunkDurationMillis = 30_000L
/**
 * Share of the timeline height that the visible time range covers, centred vertically. The canvas,
 * drag, tap and row-label maths all use it so their positions agree. With 0.82 the range spans
 * from 9% to 91% of the height.
 */
internal const val TimelineRangeHeightFraction = 0.82f

/**
 * Drops entries whose start is not a parsable instant, whose duration is NaN or infinite, that end
 * at or before their start, or whose URL is blank. The result is sorted by start, which first(),
 * the index + 1 lookups and nextPlaybackChunk depend on.
 */
internal fun List<RecordingSpanDto>.toRecordingSpans(): List<RecordingSpan> = mapNotNull { dto ->
    val start = runCatching { Instant.parse(dto.start) }.getOrNull() ?: return@mapNotNull null
    val epochMillis = start.toEpochMilliseconds()
    // Sub-millisecond starts are rounded up; the end is measured from the truncated start.
    val startMillis = epochMillis + if (start > Instant.fromEpochMilliseconds(epochMillis)) 1 else 0
    // The duration in seconds becomes whole milliseconds by truncation, so 12.3456 s adds 12345 ms
    // to the truncated start.
    val endMillis = epochMillis + (dto.duration * 1_000).toLong()
    // Checked before building the span, whose constructor rejects an end at or before its start.
    if (!dto.duration.isFinite() || endMillis <= startMillis || dto.url.isBlank()) return@mapNotNull null
    RecordingSpan(
        startMillis = startMillis,
        endMillis = endMillis,
        playbackUrl = dto.url,
    )
}.sortedBy(RecordingSpan::startMillis)

/**
 * Snaps a timestamp to playable time. It returns the timestamp unchanged if some span contains it,
 * otherwise the closest span start or last millisecond (endMillis - 1), and null only for an empty
 * list. Example: spans 1000–2000 and 5000–6000 with 3000 give candidates 1000, 1999, 5000 and
 * 5999, and 1999 wins at distance 1001.
 */
internal fun List<RecordingSpan>.nearestAvailable(timestampMillis: Long): Long? {
    if (isEmpty()) return null
    if (any { it.contains(timestampMillis) }) return timestampMillis
    return flatMap { listOf(it.startMillis, it.endMillis - 1L) }.minByOrNull { abs(it - timestampMillis) }
}

/**
 * Event time in epoch milliseconds, or null when archiveAt is absent or fails to parse; such
 * events never reach the timeline buckets.
 */
internal val EventDto.archiveMillis: Long?
    get() = archiveAt?.let {
        runCatching { Instant.parse(it).toEpochMilliseconds() }.getOrNull()
    }

/**
 * Sorts events into five buckets that line up with the five row labels of RecordingTimeline, index
 * 0 holding the newest. Duplicate ids keep their first occurrence, and events without a time or
 * farther than half the range from the centre are dropped. Each bucket lists its newest event
 * first because of the descending sort. The result always has exactly five entries, possibly
 * empty, which the row loop indexes directly.
 */
internal fun List<EventDto>.timelineEventGroups(
    centerMillis: Long,
    rangeDurationMillis: Long,
): List<List<EventDto>> {
    val buckets = List(5) { mutableListOf<EventDto>() }
    distinctBy(EventDto::id)
        .mapNotNull { event -> event.archiveMillis?.let { event to it } }
        .sortedByDescending { it.second }
        .forEach { (event, archiveMillis) ->
            val delta = archiveMillis - centerMillis
            if (abs(delta) <= rangeDurationMillis / 2) {
                // Maps delta to a row: +range/2 gives 0, the centre gives 2 and -range/2 gives 4.
                // With a 60-minute range, an event 10 minutes after the centre gives 2 - 40/60 ≈
                // 1.33, which rounds to row 1.
                val ratio = 2.0 - delta * 4.0 / rangeDurationMillis
                buckets[ratio.roundToInt().coerceIn(0, 4)] += event
            }
        }
    return buckets
}

/**
 * Builds the URL for one chunk near timestampMillis: playbackStartAt clamps the start, and the
 * length is at most 30 seconds and never passes the span end. Other query parameters of
 * playbackUrl are kept, and height is either set or removed so an earlier value cannot linger.
 * Example: a span ending at 10:00:20 with a request for 10:00:05 yields start 10:00:05 and
 * duration "15.0".
 */
internal fun RecordingSpan.urlAt(timestampMillis: Long, height: Int? = null): String {
    val start = playbackStartAt(timestampMillis)
    val end = min(start + PlaybackChunkDurationMillis, endMillis)
    return URLBuilder(playbackUrl).apply {
        // Instant.toString gives an ISO-8601 UTC timestamp.
        parameters["start"] = Instant.fromEpochMilliseconds(start).toString()
        // The duration is sent as fractional seconds.
        parameters["duration"] = ((end - start) / 1_000.0).toString()
        parameters["format"] = RecordedPlaybackFormat
        if (height != null) parameters["height"] = height.toString() else parameters.remove("height")
    }.buildString()
}

/**
 * Keeps the start inside the span and at least one second before its end when the span is long
 * enough. For a span 0–10000, a request at 9800 becomes 9000. For a span shorter than a second,
 * max() makes every request start at startMillis.
 */
internal fun RecordingSpan.playbackStartAt(timestampMillis: Long): Long =
    timestampMillis.coerceIn(startMillis, max(startMillis, endMillis - 1_000L))

/**
 * Returns the first span containing the timestamp, or null when it falls in a gap.
 */
internal fun List<RecordingSpan>.spanAt(timestampMillis: Long): RecordingSpan? =
    firstOrNull { it.contains(timestampMillis) }

/**
 * True only in the newest window and at or past the last millisecond of the latest span; an empty
 * list gives false.
 */
internal fun List<RecordingSpan>.isAtLiveEdge(timestampMillis: Long, isLatestWindow: Boolean): Boolean =
    isLatestWindow && maxOfOrNull(RecordingSpan::endMillis)?.let { timestampMillis >= it - 1L } == true

/**
 * Gives the start of the chunk after the one at currentStartMillis: 30 seconds later within the
 * same span, otherwise the start of the following span, relying on start order. Returns null when
 * the timestamp is in no span or the last span is used up. For a span 0–70000 the chain is 0,
 * 30000, 60000, then the next span's start.
 */
internal fun List<RecordingSpan>.nextPlaybackChunk(currentStartMillis: Long): Long? {
    val index = indexOfFirst { it.contains(currentStartMillis) }
    if (index < 0) return null
    val span = this[index]
    val next = currentStartMillis + PlaybackChunkDurationMillis
    if (next < span.endMillis) return next
    return getOrNull(index + 1)?.startMillis
}

/**
 * Converts a vertical drag into a timestamp measured from the position at gesture start, using the
 * canvas scale. A positive (downward) pixel count moves earlier. Example: height 800 px, range one
 * hour and a drag of 82 px give 82/800 × 3,600,000 / 0.82 = 450,000 ms, so 7.5 minutes earlier.
 * The result is clamped between the first span's start and the last millisecond of the latest end.
 */
internal fun List<RecordingSpan>.positionAfterTimelineDrag(
    anchorMillis: Long,
    totalDragPixels: Float,
    timelineHeightPixels: Float,
    rangeDurationMillis: Long,
): Long? {
    if (isEmpty()) return null
    // Before a height is known the position cannot move, so the anchor comes back unchanged.
    if (timelineHeightPixels <= 0f) return anchorMillis
    val delta = (totalDragPixels / timelineHeightPixels * rangeDurationMillis /
        TimelineRangeHeightFraction).roundToLong()
    val raw = anchorMillis - delta
    val min = first().startMillis
    val max = maxOf(RecordingSpan::endMillis)
    return raw.coerceIn(min, max - 1L)
}

/**
 * Lays out the header, window navigation, timeline and status messages; it owns only the zoom
 * level and passes everything else up through callbacks.
 */
@Composable
internal fun RecordingTimelinePanel(
    spans: List<RecordingSpan>,
    positionMillis: Long?,
    isLoading: Boolean,
    error: String?,
    isPlaying: Boolean,
    windowStartMillis: Long,
    windowEndMillis: Long,
    events: List<EventDto>,
    onEvent: (EventDto) -> Unit,
    canGoNewer: Boolean,
    onSeek: (Long) -> Unit,
    onScrubbingChanged: (Boolean) -> Unit,
    onTogglePlayback: () -> Unit,
    onGoLive: () -> Unit,
    onRetry: () -> Unit,
    onOlder: () -> Unit,
    onNewer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Zoom resets to 1 whenever the window changes, because the window bounds are remember keys. A
    // scale of 1 shows the whole window and 64 is the deepest zoom.
    var scale by remember(windowStartMillis, windowEndMillis) { mutableStateOf(1f) }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(TelreRexDimens.cardCorner),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // A null position means live view, so the header shows a fixed title instead
                    // of a time.
                    Text(
                        text = positionMillis?.let(::formatRecordingDateTime) ?: "История записей",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
                // The buttons halve or double the zoom within 1..64, the same bounds the pinch
                // gesture uses.
                IconButton(onClick = { scale = (scale / 2f).coerceAtLeast(1f) }) {
                    Icon(imageVector = Icons.Rounded.ZoomOut, contentDescription = "Уменьшить шкалу")
                }
                IconButton(onClick = { scale = (scale * 2f).coerceAtMost(64f) }) {
                    Icon(imageVector = Icons.Rounded.ZoomIn, contentDescription = "Увеличить шкалу")
                }
                // The playback toggle applies only to a recorded position; in live view it is
                // hidden, as is the Live button below.
                if (positionMillis != null) {
                    IconButton(onClick = onTogglePlayback) {
                        Icon(
                            imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            contentDescription = if (isPlaying) "Пауза" else "Продолжить",
                        )
                    }
                }
                IconButton(onClick = onRetry, enabled = !isLoading) {
                    Icon(imageVector = Icons.Rounded.Refresh, contentDescription = "Обновить")
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onOlder, enabled = !isLoading) { Text("‹") }
                // Only the date part of each bound is shown, cut at the " ·" separator that
                // formatRecordingDateTime inserts.
                Text(
                    text = "${formatRecordingDateTime(windowStartMillis).substringBefore(" ·")} — " +
                        formatRecordingDateTime(windowEndMillis).substringBefore(" ·"),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                // Moving to newer windows depends on canGoNewer; both arrows are disabled while
                // loading.
                TextButton(onClick = onNewer, enabled = canGoNewer && !isLoading) { Text("›") }
            }
            Box {
                RecordingTimeline(
                    spans = spans,
                    events = events,
                    onEvent = onEvent,
                    positionMillis = positionMillis,
                    onSeek = onSeek,
                    onScrubbingChanged = onScrubbingChanged,
                    scale = scale,
                    onScale = { scale = it },
                    windowStartMillis = windowStartMillis,
                    windowEndMillis = windowEndMillis,
                )
                // The spinner overlays the timeline rather than replacing it, so existing spans
                // stay visible during a reload.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center).size(28.dp),
                        strokeWidth = 3.dp,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // An error takes precedence over the empty notice, which appears only once loading
            // ends with no spans.
            if (error != null) {
                HistoryMessage(error, actionLabel = "Повторить", onAction = onRetry)
            } else if (!isLoading && spans.isEmpty()) {
                HistoryMessage("За доступный период записей нет")
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Синим отмечены доступные записи",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (positionMillis != null) {
                    TextButton(onClick = onGoLive) { Text("Live") }
                }
            }
        }
    }
}

/**
 * Computes the visible range as the window length divided by scale, and a centre that follows the
 * drag, the selected position, the window middle or the live edge. Pointer handling reads the
 * latest values through rememberUpdatedState holders, because its coroutine restarts only when
 * spans or the measured height change.
 */
@Composable
private fun RecordingTimeline(
    spans: List<RecordingSpan>,
    events: List<EventDto>,
    onEvent: (EventDto) -> Unit,
    positionMillis: Long?,
    onSeek: (Long) -> Unit,
    onScrubbingChanged: (Boolean) -> Unit,
    scale: Float,
    onScale: (Float) -> Unit,
    windowStartMillis: Long,
    windowEndMillis: Long,
) {
    val colors = MaterialTheme.colorScheme
    val totalDurationMillis = windowEndMillis - windowStartMillis
    // Example: a 24-hour window at scale 64 gives 1,350,000 ms, which is 22.5 minutes; the floor
    // keeps the range at 30 seconds or more.
    val rangeDurationMillis = (totalDurationMillis / scale)
        .toLong()
        .coerceAtLeast(30_000L)
    // A position outside the current window is ignored, so the view falls back to the window
    // middle.
    val effectivePosition = positionMillis?.takeIf { it in windowStartMillis..<windowEndMillis }
    val isLive = positionMillis == null
    val liveEdge = spans.maxOfOrNull(RecordingSpan::endMillis)
    val isDragging = remember { mutableStateOf(false) }
    // Holds the scrubbed time during a drag; it is reset to the anchor when scrubbing starts.
    val hoverMillis = remember { mutableLongStateOf(liveEdge ?: windowEndMillis) }
    // Priority order: an active drag, then a position inside the window, then the window middle
    // when not live, otherwise the latest recording end or the window end.
    val centerMillis = when {
        isDragging.value -> hoverMillis.longValue
        effectivePosition != null -> effectivePosition
        !isLive -> windowStartMillis + totalDurationMillis / 2
        else -> liveEdge ?: windowEndMillis
    }
    // midHeightMillis is always the time at mid-height. In live mode it lies half a range below
    // the live edge, which lands at 0.5 − 0.82/2 = 0.09 of the height, where the live cursor and
    // row 0 are drawn.
    val midHeightMillis = centerMillis - if (isLive) rangeDurationMillis / 2 else 0L
    val currentRangeDurationMillis = rememberUpdatedState(rangeDurationMillis)
    val currentScale = rememberUpdatedState(scale)
    val currentCenterMillis = rememberUpdatedState(centerMillis)
    val currentIsLive = rememberUpdatedState(isLive)
    // Starts at 1 until onSizeChanged reports the real height, so the pixel-to-time divisions stay
    // finite.
    val timelineHeight = remember { mutableStateOf(1f) }
    // Buckets are recomputed only when events, the mid-height time or the range change.
    val eventGroups = remember(events, midHeightMillis, rangeDurationMillis) {
        events.timelineEventGroups(midHeightMillis, rangeDurationMillis)
    }
    val cursorIsVisible = isLive || isDragging.value || effectivePosition != null

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(280.dp)
            .onSizeChanged { timelineHeight.value = it.height.toFloat() }
            .pointerInput(spans, timelineHeight.value) {
                awaitEachGesture {
                    // Accepts the down even if something already consumed it, so every press is
                    // tracked here.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // All drag offsets are measured from the centre at touch-down, not accumulated
                    // into the live state.
                    val anchorMillis = currentCenterMillis.value
                    var totalDragPx = 0f
                    var scrubbing = false
                    // A pinch, or a release that a child such as an event button consumed as its
                    // click, is not a tap on the timeline.
                    var zoomed = false
                    var releaseConsumed = false
                    while (true) {
                        val event = awaitPointerEvent()
                        val pressed = event.changes.filter { it.pressed }
                        // The gesture ends when the last finger lifts.
                        if (pressed.isEmpty()) {
                            releaseConsumed = event.changes.any { it.isConsumed }
                            break
                        }
                        if (pressed.size > 1) {
                            // Two fingers change the zoom instead of scrubbing.
                            zoomed = true
                            val zoom = event.calculateZoom()
                            if (zoom != 1f) onScale((currentScale.value * zoom).coerceIn(1f, 64f))
                            // The zoom gesture consumes its changes and leaves the drag total
                            // untouched.
                            pressed.forEach { it.consume() }
                            continue
                        }
                        val change = pressed.first()
                        // Only vertical movement counts, because time runs along the y axis.
                        totalDragPx += change.position.y - change.previousPosition.y
                        // Movement within the touch slop still counts as a possible tap; crossing
                        // it switches to scrubbing once and notifies the caller.
                        if (!scrubbing && abs(totalDragPx) > viewConfiguration.touchSlop) {
                            scrubbing = true
                            hoverMillis.longValue = anchorMillis
                            isDragging.value = true
                            onScrubbingChanged(true)
                        }
                        if (scrubbing) {
                            spans.positionAfterTimelineDrag(
                                anchorMillis,
                                totalDragPx,
                                timelineHeight.value,
                                currentRangeDurationMillis.value,
                            )?.let { hoverMillis.longValue = it }
                            // Consuming the move keeps other handlers from acting on the same
                            // drag.
                            change.consume()
                        }
                    }
                    // Seeking happens only on release; during the drag only hoverMillis and the
                    // drawn centre change.
                    if (scrubbing) {
                        isDragging.value = false
                        onScrubbingChanged(false)
                        onSeek(hoverMillis.longValue)
                    } else if (!zoomed && !releaseConsumed) {
                        // A tap seeks to the nearest recorded moment under the finger; time grows upwards.
                        val viewCenterMillis = anchorMillis -
                            if (currentIsLive.value) currentRangeDurationMillis.value / 2 else 0L
                        val height = timelineHeight.value
                        // The y offset is flipped so it is measured from the bottom. With height
                        // 800 px and a one-hour range, a tap at y = 200 gives offset 600 and (600
                        // − 400)/800 × 3,600,000 / 0.82 ≈ 1,097,561 ms after the mid-height time.
                        val tappedMillis = timestampAtOffset(
                            height - down.position.y,
                            height,
                            viewCenterMillis,
                            currentRangeDurationMillis.value,
                        )
                        // The tapped time is snapped to recorded time, and nothing happens when
                        // there are no spans.
                        spans.nearestAvailable(tappedMillis)?.let(onSeek)
                    }
                }
            },
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            val cursorX = 92.dp.toPx()
            // The visible range covers 82% of the height; the floor of 1 avoids a division by zero
            // before measurement.
            val rangeHeightPx = (size.height * TimelineRangeHeightFraction).coerceAtLeast(1f)
            val millisPerPx = rangeDurationMillis / rangeHeightPx
            drawLine(
                color = colors.surfaceContainerHighest,
                start = Offset(cursorX, 0f),
                end = Offset(cursorX, size.height),
                strokeWidth = 8.dp.toPx(),
            )
            spans.forEach { span ->
                val startY = size.height / 2f + (midHeightMillis - span.endMillis) / millisPerPx
                val endY = size.height / 2f + (midHeightMillis - span.startMillis) / millisPerPx
                val clampedStart = startY.coerceIn(0f, size.height)
                val clampedEnd = endY.coerceIn(0f, size.height)
                if (clampedEnd > clampedStart) drawLine(
                    color = colors.primary,
                    start = Offset(cursorX, clampedStart),
                    end = Offset(cursorX, clampedEnd),
                    strokeWidth = 8.dp.toPx(),
                )
            }
            if (cursorIsVisible) {
                // In live mode the cursor sits at 0.09 of the height, where the live edge lands;
                // otherwise it marks the middle.
                val y = size.height * if (isLive) 0.09f else 0.5f
                drawLine(
                    color = colors.onSurface,
                    start = Offset(cursorX - 12.dp.toPx(), y),
                    end = Offset(cursorX + 12.dp.toPx(), y),
                    strokeWidth = 2.dp.toPx(),
                )
                // The filled dot shows that the cursor sits on recorded time; in live view it is
                // always drawn.
                if (isLive || spans.spanAt(centerMillis) != null) drawCircle(
                    color = colors.primary,
                    radius = 6.dp.toPx(),
                    center = Offset(cursorX, y),
                )
            }
        }
        repeat(5) { index ->
            val rowTime = midHeightMillis + rangeDurationMillis * (2 - index) / 4
            // The highlighted row is the one under the cursor: the top row in live view, the
            // middle row otherwise.
            val activeRow = if (isLive) 0 else 2
            Row(
                modifier = Modifier
                    .offset(y = 280.dp * (0.5f + (index - 2) * TimelineRangeHeightFraction / 4f) - 24.dp)
                    .height(48.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (cursorIsVisible && index == activeRow) {
                        // The highlighted row shows seconds by taking the time part after " · ";
                        // the other rows show hours and minutes.
                        formatRecordingDateTime(rowTime).substringAfter(" · ")
                    } else {
                        formatRecordingTime(rowTime)
                    },
                    modifier = Modifier.width(80.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (cursorIsVisible && index == activeRow) {
                        colors.primary
                    } else {
                        colors.onSurfaceVariant
                    },
                )
                Spacer(Modifier.width(28.dp))
                val group = eventGroups[index]
                group.takeIf { it.isNotEmpty() }?.let { groupedEvents ->
                    val groupKey = groupedEvents.map(EventDto::id)
                    // Menu state is keyed by the group's ids, so it closes when the events in the
                    // row change.
                    var isMenuExpanded by remember(groupKey) { mutableStateOf(false) }
                    Box {
                        // A single event opens directly; several open the dropdown to choose one.
                        FilledTonalButton(
                            onClick = {
                                if (groupedEvents.size == 1) onEvent(groupedEvents.single()) else isMenuExpanded = true
                            },
                        ) {
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                Text(
                                    text = if (groupedEvents.size == 1) groupedEvents.single().title else "Событий: ${groupedEvents.size}",
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // The non-null assertion holds because groups contain only events
                                // whose archiveMillis parsed. The time shown belongs to the newest
                                // event in the group.
                                Text(
                                    text = formatRecordingDateTime(groupedEvents.first().archiveMillis!!).substringAfter(" · "),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            Spacer(Modifier.width(6.dp))
                            Icon(
                                imageVector = Icons.Rounded.PlayArrow,
                                contentDescription = if (groupedEvents.size == 1) "Просмотреть запись события" else "Выбрать событие",
                            )
                        }
                        // Picking an item closes the menu before reporting the event.
                        DropdownMenu(expanded = isMenuExpanded, onDismissRequest = { isMenuExpanded = false }) {
                            groupedEvents.forEach { event ->
                                DropdownMenuItem(
                                    text = {
                                        Column {
                                            Text(event.title)
                                            Text(formatRecordingDateTime(event.archiveMillis!!),
                                                style = MaterialTheme.typography.labelSmall)
                                        }
                                    },
                                    onClick = { isMenuExpanded = false; onEvent(event) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a notice card; the action button appears only when both a label and a callback are given.
 */
@Composable
private fun HistoryMessage(
    text: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/**
 * Inverts the canvas mapping: the pixel distance from the middle is scaled by rangeDuration over
 * height, divided by TimelineRangeHeightFraction, rounded to whole milliseconds and added to
 * centerTimestamp. RecordingTimeline passes the height and the distance from the bottom.
 */
internal fun timestampAtOffset(
    offsetPx: Float,
    height: Float,
    centerTimestamp: Long,
    rangeDuration: Long,
): Long = centerTimestamp + (((offsetPx - height / 2f) / height * rangeDuration) / TimelineRangeHeightFraction).roundToLong()

/**
 * Formats local date and time in the device's current zone as day.month.year ·
 * hours:minutes:seconds. Callers split on the " · " separator, so changing it breaks the row
 * labels and the window caption.
 */
internal fun formatRecordingDateTime(timestampMillis: Long): String {
    val dateTime = Instant.fromEpochMilliseconds(timestampMillis).toLocalDateTime(TimeZone.currentSystemDefault())
    return buildString {
        // month.ordinal is zero-based, hence the + 1.
        append(twoDigits(dateTime.day)).append('.').append(twoDigits(dateTime.month.ordinal + 1))
        append('.').append(dateTime.year)
        append(" · ")
        append(twoDigits(dateTime.hour)).append(':').append(twoDigits(dateTime.minute))
        append(':').append(twoDigits(dateTime.second))
    }
}

/**
 * Hours and minutes only, in the device's current zone, used for the unhighlighted row labels.
 */
internal fun formatRecordingTime(timestampMillis: Long): String {
    val dateTime = Instant.fromEpochMilliseconds(timestampMillis).toLocalDateTime(TimeZone.currentSystemDefault())
    return "${twoDigits(dateTime.hour)}:${twoDigits(dateTime.minute)}"
}

/**
 * Pads to at least two digits; longer numbers pass through unchanged.
 */
private fun twoDigits(value: Int): String = value.toString().padStart(2, '0')
