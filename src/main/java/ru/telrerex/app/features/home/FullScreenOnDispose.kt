/*
 * Turns full-screen mode off when the effect is disposed, but only if it was active when the
 * effect started.
 */
package ru.telrerex.app.features.home

import androidx.compose.runtime.DisposableEffectResult

private class FullScreenOnDispose(
    private val isActive: Boolean,
    private val onFullScreenChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        if (isActive) {
            onFullScreenChanged(false)
        }
    }
}
