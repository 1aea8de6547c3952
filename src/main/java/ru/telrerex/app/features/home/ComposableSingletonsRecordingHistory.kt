/*
 * Keeps fixed Compose content for the controls of a recordings timeline: three bare icons for
 * zooming and refreshing, and three button bodies for stepping earlier, stepping later and going
 * live. The icon lambdas take no receiver, so they fit slots that expect a plain composable. The
 * button bodies take RowScope, so they fit the content slots of Material 3 buttons.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.ZoomIn
import androidx.compose.material.icons.rounded.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The private vals each hold one lambda, created once. The getters below only return them,
 * so every read yields the same instance.
 */
internal object ComposableSingletonsRecordingHistory {
  /**
   * The contentDescription gives screen readers a spoken label, because the icon appears with no
   * text beside it.
   */
  private val zoomOutIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.ZoomOut,
      contentDescription = "Уменьшить масштаб шкалы",
    )
  }

  private val zoomInIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.ZoomIn,
      contentDescription = "Увеличить масштаб шкалы",
    )
  }

  private val refreshIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Refresh,
      contentDescription = "Обновить записи",
    )
  }

  /**
   * The arrows are characters inside the text, not icons.
   */
  private val previousButton: @Composable RowScope.() -> Unit = {
    Text("‹ Раньше")
  }

  private val laterButton: @Composable RowScope.() -> Unit = {
    Text("Позже ›")
  }

  /**
   * The icon's contentDescription is null because the caption next to it already names the action.
   * An 18 dp icon and a 6 dp spacer come before the text in the button row.
   */
  private val liveButton: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Videocam,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text("В эфир")
  }

  /**
   * The public names differ from the private ones; for example, liveButtonContent returns
   * liveButton. Keep each pair matched when adding entries.
   */
  internal val zoomInButtonIcon: @Composable () -> Unit
    get() = zoomInIcon

  internal val liveButtonContent: @Composable RowScope.() -> Unit
    get() = liveButton

  internal val refreshButtonIcon: @Composable () -> Unit
    get() = refreshIcon

  internal val previousButtonLabel: @Composable RowScope.() -> Unit
    get() = previousButton

  internal val laterButtonLabel: @Composable RowScope.() -> Unit
    get() = laterButton

  internal val zoomOutButtonIcon: @Composable () -> Unit
    get() = zoomOutIcon
}
