/*
 * Restarts handleTransformGestures for every new gesture, writing into the caller-owned transform
 * and viewport states.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.IntSize

internal fun liveViewTransformHandler(
    transform: MutableState<VideoTransform>,
    viewport: MutableState<IntSize>,
): PointerInputEventHandler = PointerInputEventHandler {
    // awaitEachGesture waits for all pointers to lift before starting the next run.
    awaitEachGesture {
        handleTransformGestures(transform, viewport)
    }
}
