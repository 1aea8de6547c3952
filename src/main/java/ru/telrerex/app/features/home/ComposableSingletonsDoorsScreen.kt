/*
 * Defines shared composable lambdas for the doors screen: a history icon drawn in a Box scope, and
 * grid-item bodies for the empty and loading states. Each is a top-level value, so every use
 * shares one lambda instance.
 */
@file:Suppress("ktlint")

package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.telrerex.app.ui.components.TelreRexEmptyState
import ru.telrerex.app.ui.components.TelreRexLoadingState

internal val doorsHistoryBadgeIcon: @Composable BoxScope.() -> Unit = {
  Icon(imageVector = Icons.Rounded.History, contentDescription = "История домофона")
}

/**
 * The empty and loading items both fill the width at 240.dp height, so swapping one for the other
 * keeps the grid item the same size.
 */
internal val doorsEmptyStateItem: @Composable LazyGridItemScope.() -> Unit = {
  TelreRexEmptyState(
    title = "Нет доступных домофонов",
    modifier = Modifier
      .fillMaxWidth()
      .height(240.dp),
  )
}

internal val doorsLoadingStateItem: @Composable LazyGridItemScope.() -> Unit = {
  TelreRexLoadingState(
    modifier = Modifier
      .fillMaxWidth()
      .height(240.dp),
  )
}
