/*
 * Holds a shared RowScope lambda that renders a retry button's fixed text label.
 */
@file:Suppress("ktlint")

package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val intercomRetryButtonContent: @Composable RowScope.() -> Unit = {
  Text("Попробовать ещё раз")
}
