/*
 * Holds composable lambdas for the addresses screen, each built once as a field of a singleton
 * object and passed in as slot content. Receiver types fix where each fits: LazyItemScope lambdas
 * go into lazy list items, RowScope ones into button rows, and plain ones into title or icon
 * slots.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.telrerex.app.ui.components.TelreRexEmptyState
import ru.telrerex.app.ui.components.TelreRexLoadingState

// Shared composable content of MyAddressesScreen: list states, dialog texts and action icons.
internal object MyAddressesScreenSingletons {
  /**
   * The loading and empty placeholders share a fixed 160 dp height, so switching between them
   * keeps the list item the same size.
   */
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    TelreRexLoadingState(
      Modifier.fillMaxWidth().height(height = 160.dp),
    )
  }

  internal val emptyItem: @Composable LazyItemScope.() -> Unit = {
    TelreRexEmptyState(
      "Нет добавленных адресов",
      Modifier.fillMaxWidth().height(height = 160.dp),
    )
  }

  /**
   * The icon has a null content description, so accessibility services announce only the text
   * label; the 8 dp spacer separates the two.
   */
  internal val addAddressButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Add,
      contentDescription = null,
    )
    Spacer(Modifier.width(width = 8.dp))
    Text(text = "Добавить адрес")
  }

  internal val removeResidentButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  /**
   * Dialog titles take no receiver, so they fit slots typed as plain composable lambdas.
   */
  internal val removeResidentTitle: @Composable () -> Unit = {
    Text(text = "Удалить из квартиры?")
  }

  internal val cancelInviteButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отменить приглашение")
  }

  internal val backButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Назад")
  }

  internal val cancelInviteTitle: @Composable () -> Unit = {
    Text(text = "Отменить приглашение?")
  }

  /**
   * Unlike the add button's icon, these icons carry content descriptions, so each is announced on
   * its own. Invite uses the primary color.
   */
  internal val inviteResidentIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Add,
      contentDescription = "Пригласить жильца",
      tint = MaterialTheme.colorScheme.primary,
    )
  }

  /**
   * Removal actions use the error color to set them apart from invite.
   */
  internal val removeResidentIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.ExitToApp,
      contentDescription = "Удалить из квартиры",
      tint = MaterialTheme.colorScheme.error,
    )
  }

  internal val cancelInviteIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = "Отменить приглашение",
      tint = MaterialTheme.colorScheme.error,
    )
  }
}
