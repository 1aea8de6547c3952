/*
 * Reports the live view as hidden by passing false to the callback once its disposable effect is
 * disposed.
 */
package ru.telrerex.app.features.home

import androidx.compose.runtime.DisposableEffectResult

private class HomeScreenOnDispose(private val onLiveViewVisibilityChanged: (Boolean) -> Unit) :
        DisposableEffectResult {
    override fun dispose() {
        onLiveViewVisibilityChanged(false)
    }
}
