/*
 * Runs one transform gesture from the first touch until every pointer lifts. Each pointer event's
 * pan, zoom and centroid go through VideoTransform.gesture with the current viewport size. Changes
 * are consumed only when a transform is applied, so single-finger events at scale 1 stay
 * unconsumed for other detectors, such as taps.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize

// Multi-touch gestures always transform; a single finger only pans while zoomed in.
internal suspend fun AwaitPointerEventScope.handleTransformGestures(
    transform: MutableState<VideoTransform>,
    viewport: MutableState<IntSize>,
) {
    // requireUnconsumed = false lets the gesture begin even when another handler has already
    // consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    // The loop stops after the first event in which no pointer is still pressed.
    do {
        val event  = awaitPointerEvent()
        val pan    = event.calculatePan()
        val zoom   = event.calculateZoom()
        val touchesCount = event.changes.count { it.pressed }
        // For example, one finger at scale 1f never transforms, while one finger at 2f transforms
        // only on events where it moved.
        val doTransform = touchesCount >= 2 || (transform.value.scale > 1f && pan != Offset.Zero)
        
        if (doTransform) {
            transform.value = transform.value.gesture(
                viewport = viewport.value,
                centroid = event.calculateCentroid(),
                pan      = pan,
                zoom     = zoom,
            )
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
