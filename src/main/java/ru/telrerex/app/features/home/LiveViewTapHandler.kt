/*
 * Builds the live view's tap handler. A double tap toggles the shared transform between the
 * default view and 2x zoom and reveals the controls. A single tap flips control visibility.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * All three states belong to the caller and this handler only writes them. controlsGeneration
 * rises by one on each single tap.
 */
internal fun liveViewTapHandler(
    transform: MutableState<VideoTransform>,
    controlsVisible: MutableState<Boolean>,
    controlsGeneration: MutableIntState,
): PointerInputEventHandler = PointerInputEventHandler {
    // Any scale above 1f counts as zoomed, so a double tap at 1.5f resets to VideoTransform()
    // rather than jumping to 2x.
    detectTapGestures(
        // Double tap toggles between the default view and 2x zoom.
        onDoubleTap = {
            transform.value = if (transform.value.scale > 1f) VideoTransform() else VideoTransform(scale = 2f)
            revealControls(controlsVisible, controlsGeneration)
        },
        onTap = {
            controlsVisible.value = !controlsVisible.value
            controlsGeneration.intValue += 1
        },
    )
}
