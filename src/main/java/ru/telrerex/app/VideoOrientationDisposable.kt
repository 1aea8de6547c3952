package ru.telrerex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

// Resets the orientation with the latest callback when the effect leaves composition.
class VideoOrientationDisposable(
    private val updateVideoOrientation: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Sends false, the same value a non-full-screen state passes.
        updateVideoOrientation.value(false)
    }
}
