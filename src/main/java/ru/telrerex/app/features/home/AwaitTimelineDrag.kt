/*
 * Handles one pointer gesture on the timeline. It waits for the first press, then reads pointer
 * events until every pointer is up. Two or more pressed pointers form a pinch that rescales the
 * timeline. A single pointer moving vertically past touch slop forms a drag that updates
 * dragPosition. When the gesture ends, a drag seeks to the dragged position, a pinch does nothing,
 * and a plain tap seeks to the time under the touch point.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.awaitTimelineDrag(
    spans: List<RecordingSpan>,
    onScale: (Float) -> Unit,
    onScrubbingChanged: (Boolean) -> Unit,
    onSeek: (Long) -> Unit,
    currentPosition: State<Long>,
    currentIsLive: State<Boolean>,
    currentScale: State<Float>,
    isDragging: MutableState<Boolean>,
    heightPx: MutableState<Float>,
    currentRangeDuration: State<Long>,
    dragPosition: MutableLongState,
) {
    val down = awaitFirstDown()
    // Returns before any state is read, so a gesture on an empty timeline fires no callback at
    // all.
    if (spans.isEmpty()) return
    // Снимок позиции и live-режима на момент касания.
    val startPosition = currentPosition.value
    val wasLive = currentIsLive.value

    var totalDrag = 0f
    // After a pinch, later single-pointer movement in the same gesture is ignored, and the gesture
    // ends without a seek.
    var scaling = false
    var dragging = false
    try {
        var event = awaitPointerEvent()
        while (true) {
            if (event.changes.count { it.pressed } >= 2) {
                // Пинч: масштаб умножается на zoom и ограничивается диапазоном 1..64.
                val newScale = (currentScale.value * event.calculateZoom()).coerceIn(1f, 64f)
                onScale(newScale)
                event.changes.forEach { it.consume() }
                scaling = true
            } else if (!scaling) {
                val pan = event.calculatePan()
                // Вертикальный сдвиг копится от начала жеста; события потребляются только после порога.
                totalDrag += pan.y
                if (abs(totalDrag) > viewConfiguration.touchSlop) {
                    // Первое пересечение порога: переключаемся в drag-режим.
                    if (!dragging) {
                        dragging = true
                        isDragging.value = true
                        onScrubbingChanged(true)
                    }
                    // The accumulated drag is negated, so moving the finger up 40 px (totalDrag =
                    // -40) passes an offset of 40.
                    val next = spans.positionAfterTimelineDrag(
                        startPosition,
                        -totalDrag,
                        heightPx.value,
                        currentRangeDuration.value,
                    )
                    // null — позиция вне записей: возвращаемся к позиции на момент касания.
                    dragPosition.longValue = next ?: startPosition
                    event.changes.forEach { it.consume() }
                }
            }

            // Releasing the last pressed pointer ends the gesture.
            if (event.changes.any { it.pressed }) {
                event = awaitPointerEvent()
            } else {
                break
            }
        }
        when {
            dragging -> onSeek(dragPosition.longValue)
            scaling -> Unit
            // Тап без drag и пинча: seek к времени под точкой касания;
            // в live-режиме окно сдвинуто на половину длительности назад.
            else -> {
                val liveCenter = if (wasLive) startPosition - currentRangeDuration.value / 2 else startPosition
                // The offset is measured from the bottom edge: with heightPx 1000 and a touch at y
                // = 250, 750 px is passed.
                val tappedMillis = timestampAtOffset(heightPx.value - down.position.y, heightPx.value, liveCenter, currentRangeDuration.value)
                onSeek(tappedMillis)
            }
        }
    } finally {
        // This runs on cancellation too, so scrubbing started at the slop crossing is always
        // closed with onScrubbingChanged(false).
        isDragging.value = false
        if (dragging) onScrubbingChanged(false)
    }
}
