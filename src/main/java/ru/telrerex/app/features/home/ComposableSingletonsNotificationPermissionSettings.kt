/*
 * Holds three fixed Compose lambdas that draw button captions about notification access, app
 * settings and full-screen calls, each kept in an object so every read returns one instance.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsNotificationPermissionSettings {
  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, so these can be passed
   * as button content.
   */
  internal val requestPermissionsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Разрешить доступ")
  }

  internal val appSettingsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Настройки приложения в телефоне")
  }

  internal val fullScreenCallsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Разрешить полноэкранные вызовы")
  }
}
