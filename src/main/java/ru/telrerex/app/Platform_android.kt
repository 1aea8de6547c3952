/*
 * Android bindings for shared UI: a composable that applies system bar icon colour and visibility
 * after every successful composition, a back handler that intercepts Back only while enabled, and
 * factories for platform info and wall-clock time.
 */
package ru.telrerex.app

import android.app.Activity
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

@Composable
fun SystemBarsEffect(isDarkBackground: Boolean, fullScreen: Boolean) {
    val view = LocalView.current
    // A dark background always gets light icons; otherwise icons are dark only when the system
    // theme is light, e.g. light background with dark system theme gives false.
    val useDarkIcons = if (isDarkBackground) false else !isSystemInDarkTheme()
    SideEffect {
        // Does nothing when the view's context is not an Activity.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        val controller = WindowCompat.getInsetsController(window, view)
        controller.isAppearanceLightStatusBars = useDarkIcons
        controller.isAppearanceLightNavigationBars = useDarkIcons
        // While hidden, a swipe reveals the bars temporarily.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        val insetsType = WindowInsetsCompat.Type.systemBars()
        if (fullScreen) controller.hide(insetsType) else controller.show(insetsType)
        // This window property exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
    }
}

@Composable
fun VideoFullScreenBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}

fun getPlatform(): Platform = AndroidPlatform()

fun currentEpochMillis(): Long = System.currentTimeMillis()
