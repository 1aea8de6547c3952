/*
 * Provides fixed Compose content for the profile screen: a page title, section headings and a
 * divider for a lazy list, icon-and-text button rows, plain button labels and the account-deletion
 * dialog texts. Each lambda's receiver type decides where it can be placed: LazyItemScope ones go
 * into lazy list items, RowScope ones into button content rows, and plain ones into slots that
 * take a bare composable. As object-level vals, each lambda is created once and shared by every
 * caller. None of them holds state; they only read the theme and fixed strings.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.telrerex.app.ui.components.TelreRexPageTitle
import ru.telrerex.app.ui.components.TelreRexSectionTitle

// Stateless composable content shared by the profile screen.
internal object ComposableSingletonsProfileScreen {
    /**
     * The 12 dp bottom padding separates the page title from the first row beneath it.
     */
    val profileTitleItem: @Composable LazyItemScope.() -> Unit = { TelreRexPageTitle(title = "Профиль", modifier = Modifier.padding(bottom = 12.dp)) }
    /**
     * The icon has a null contentDescription, so accessibility services announce only the text;
     * the 8 dp spacer keeps the icon off the label.
     */
    val editProfileButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Rounded.Edit, contentDescription = null); Spacer(modifier = Modifier.width(8.dp)); Text(text = "Редактировать профиль") }
    /**
     * The 12 dp top padding sets the heading apart from the rows above, while the 2 dp bottom
     * padding keeps it close to its invite rows.
     */
    val invitesTitleItem: @Composable LazyItemScope.() -> Unit = { TelreRexSectionTitle(title = "Приглашения", modifier = Modifier.padding(top = 12.dp, bottom = 2.dp)) }
    val confirmNumberButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Подтвердить номер") }
    /**
     * The two "Отмена" (Cancel) labels are separate values, so editing one leaves the other
     * unchanged.
     */
    val deleteDialogCancelButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }
    val deleteAccountTitle: @Composable () -> Unit = { Text(text = "Удалить аккаунт?") }
    /**
     * This is plain Text with no style, so it takes the text style of the slot it is placed in.
     */
    val deleteAccountMessage: @Composable () -> Unit = { Text(text = "Профиль, доступ к квартирам и ожидающие приглашения будут удалены без возможности восстановления. Оплата квартиры продолжит действовать. Если вы владелец, управление будет передано жителю, но никогда не арендатору. Если жителей нет, права можно восстановить после подтверждения личности в ООО «Образец Сервис».") }
    val retryButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Повторить") }
    val callButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Позвонить") }
    val deleteForeverButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Удалить аккаунт навсегда") }
    val verificationCancelButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }
    val avatarTitle: @Composable () -> Unit = { Text(text = "Аватар") }
    /**
     * The icon is 15 dp and tinted onPrimary, which assumes the caller draws it over a
     * primary-coloured background. The Box has no size of its own and wraps the icon.
     */
    val avatarEditIcon: @Composable () -> Unit = { Box(contentAlignment = Alignment.Center) { Icon(modifier = Modifier.size(15.dp), imageVector = Icons.Rounded.Edit, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary) } }
    val dividerItem: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp)) }
    /**
     * The auto-mirrored icon flips in right-to-left layouts. This label is the only one here with
     * its own weight and typography.
     */
    val logoutButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.AutoMirrored.Rounded.ExitToApp, contentDescription = null); Spacer(modifier = Modifier.width(8.dp)); Text(text = "Выйти", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium) }
    val deleteAccountButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Удалить аккаунт") }
    val acceptButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Принять") }
    val declineButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Отклонить") }
    val closeButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Закрыть") }
}
