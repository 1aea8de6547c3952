package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label lambda is created once, when the object initializes, so every read returns the same
 * instance.
 */
object `ComposableSingletons$NotificationPermissionSettings_androidKt` {
  internal val `lambda$-799284854`: @Composable RowScope.() -> Unit = {
    Text("Разрешить доступ")
  }

  internal val `lambda$1600298934`: @Composable RowScope.() -> Unit = {
    Text("Настройки приложения в телефоне")
  }

  internal val `lambda$-2030577397`: @Composable RowScope.() -> Unit = {
    Text("Разрешить полноэкранные вызовы")
  }
}
