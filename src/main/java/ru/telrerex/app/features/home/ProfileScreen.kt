/*
 * Renders the profile tab as either a read-only summary list or an editing form, and sends
 * profile, invite and account-deletion actions to the HomeController passed in. The screen holds
 * local drafts of first name, last name and avatar. These are copied from the loaded user when
 * editing starts and passed to the controller's updateProfile on save. Avatar choice goes through
 * AvatarSelectionDialog, which is opened and closed by a flag on the controller. Account deletion
 * runs in two steps: a local confirmation dialog, then a controller-driven dialog that moves
 * through the Starting, AwaitingCall and Verified stages.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.material.icons.rounded.Widgets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import telrerex.composeapp.generated.resources.Res
import telrerex.composeapp.generated.resources.compose_multiplatform
import ru.telrerex.app.ui.components.TelreRexCard
import ru.telrerex.app.ui.components.TelreRexErrorMessage
import ru.telrerex.app.ui.components.TelreRexLoadingState
import ru.telrerex.app.ui.components.TelreRexPrimaryButton
import ru.telrerex.app.ui.components.TelreRexTextField
import ru.telrerex.app.ui.components.TelreRexTopBar
import ru.telrerex.app.ui.theme.TelreRexDimens
import ru.telrerex.app.utils.AvatarResources
import androidx.compose.foundation.lazy.grid.items as gridItems

/**
 * Shows a loading state until controller.user is set, then composes either the editing form or the
 * summary list. The avatar and deletion dialogs are emitted after the if/else, so they can appear
 * over either branch. Navigation callbacks are handed straight to the rows and the billing card.
 */
@Composable
fun ProfileScreen(
    controller: HomeController,
    onAddresses: () -> Unit,
    onWidgets: () -> Unit,
    onCheckout: (List<Long>?) -> Unit,
    onBilling: () -> Unit,
    onHelp: () -> Unit,
    onLegal: () -> Unit,
) {
    // The early return emits the loading composable and skips every remember call below, so on the
    // first composition with a user, the drafts start from that user's values.
    val user = controller.user ?: return TelreRexLoadingState()
    val notifications = rememberNotificationPermissionState()
    // Local flag for the first, pre-call confirmation dialog only; the verification dialog further
    // down is driven by controller.showAccountDeletionDialog instead.
    var deleteConfirmation by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    // Drafts are remembered without keys, so later changes to controller.user do not reset them;
    // the Edit button re-copies the user's values each time editing starts.
    var firstName by remember { mutableStateOf(user.firstName.orEmpty()) }
    var lastName by remember { mutableStateOf(user.lastName.orEmpty()) }
    var avatar by remember { mutableStateOf(user.avatar) }
    val uriHandler = LocalUriHandler.current
    if (editing) {
        // Leaving edit mode after a save happens only through the completion lambda given to
        // updateProfile; when that lambda runs is decided by the controller, and until then the
        // form and its error stay on screen.
        ProfileSettings(
            phone = user.phone,
            firstName = firstName,
            lastName = lastName,
            avatar = avatar,
            isSaving = controller.isProfileUpdating,
            error = controller.profileUpdateError,
            // Names are limited to 30 characters.
            onFirstNameChange = { firstName = it.take(30) },
            onLastNameChange = { lastName = it.take(30) },
            onAvatarClick = { controller.showAvatarDialog = true },
            onBack = {
                controller.clearProfileUpdateError()
                editing = false
            },
            onSave = { controller.updateProfile(firstName, lastName, avatar) { editing = false } },
            onLogout = controller::logout,
            onDeleteAccount = { deleteConfirmation = true },
        )
    } else LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(TelreRexDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { Text("Профиль", style = MaterialTheme.typography.headlineLarge) }
        item {
            TelreRexCard(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Passes the bundled compose_multiplatform drawable as the fallback to
                        // AvatarResources.getAvatarOrDefault for the user's avatar key.
                        Image(
                            painter = painterResource(AvatarResources.getAvatarOrDefault(user.avatar, Res.drawable.compose_multiplatform)),
                            contentDescription = "Аватар пользователя",
                            modifier = Modifier.size(72.dp).clip(CircleShape),
                        )
                        Spacer(Modifier.width(18.dp))
                        Column(Modifier.weight(1f)) {
                            // Null or blank name parts are dropped before joining, so firstName
                            // "Anna" with a blank lastName gives "Anna", and both blank gives
                            // user.phone as the title.
                            val fullName = listOfNotNull(user.firstName?.takeIf(String::isNotBlank), user.lastName?.takeIf(String::isNotBlank))
                                .joinToString(" ").ifBlank { user.phone }
                            Text(fullName, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(user.phone, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                    // Re-seeds the drafts from the current user and clears any leftover update
                    // error before opening the form, so an edit abandoned through back does not
                    // carry its values or error into the next one.
                    OutlinedButton(
                        onClick = {
                            firstName = user.firstName.orEmpty()
                            lastName = user.lastName.orEmpty()
                            avatar = user.avatar
                            controller.clearProfileUpdateError()
                            editing = true
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                        shape = RoundedCornerShape(TelreRexDimens.controlCorner),
                    ) { Text("Редактировать") }
                }
            }
        }
        // The permission card is an item only while the permission state reports needsAttention.
        if (notifications.needsAttention) item { NotificationPermissionSettings(notifications) }
        item { BillingCard(controller, onCheckout, onBilling) }
        // The header and invite rows are added only when there is at least one invite; rows are
        // keyed by invite id with a prefix, so each row's state follows its invite as the list
        // changes.
        if (controller.incomingInvites.isNotEmpty()) {
            item { Text("Приглашения", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
            // A row's processing flag is true while its id is in processingIncomingInviteIds,
            // which swaps that row's buttons for a spinner without affecting other invites.
            items(controller.incomingInvites, key = { "incoming-invite-${it.id}" }) { invite ->
                IncomingInviteItem(
                    invite = invite,
                    processing = invite.id in controller.processingIncomingInviteIds,
                    onAccept = { controller.acceptIncomingInvite(invite.id) },
                    onDecline = { controller.declineIncomingInvite(invite.id) },
                )
            }
        }
        item { ProfileRow("Мои адреса", Icons.Rounded.LocationOn, onAddresses) }
        item { ProfileRow("Виджеты открытия двери", Icons.Rounded.Widgets, onWidgets) }
        item { ProfileRow("Помощь", Icons.AutoMirrored.Rounded.HelpOutline, onHelp) }
        // Opens an external store URI through the platform URI handler instead of a navigation
        // callback.
        item { ProfileRow("Оценить приложение", Icons.Rounded.StarOutline) { uriHandler.openUri("https://play.google.com/store/apps/details?id=ru.telrerex.app") } }
        item { ProfileRow("Юридическая информация", Icons.Rounded.Description, onLegal) }
    }

    // Choosing an avatar only updates the local draft and closes the dialog; nothing reaches the
    // controller until onSave passes avatar to updateProfile.
    if (controller.showAvatarDialog) {
        AvatarSelectionDialog(
            currentAvatar = avatar,
            onDismiss = { controller.showAvatarDialog = false },
            onAvatarSelected = { avatar = it; controller.showAvatarDialog = false },
        )
    }
    // Confirming closes this local dialog and calls startAccountDeletion; what appears next
    // depends on the controller's own deletion flags.
    if (deleteConfirmation) AlertDialog(
        onDismissRequest = { deleteConfirmation = false },
        title = { Text("Удалить аккаунт?") },
        text = {
            Text(
                "Мы подтвердим владельца номера голосовым звонком. Звонок будет автоматически отклонён, и аккаунт не будет удалён, пока вы не нажмёте финальное подтверждение."
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    deleteConfirmation = false
                    controller.startAccountDeletion()
                },
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text("Подтвердить по звонку") }
        },
        dismissButton = { TextButton(onClick = { deleteConfirmation = false }) { Text("Отмена") } },
    )

    // The stage chosen by the controller selects the title, the body text and the confirm button;
    // only Verified uses the "number confirmed" title.
    if (controller.showAccountDeletionDialog) {
        val verified = controller.accountDeletionStage == AccountDeletionStage.Verified
        // Outside taps and back presses cancel only when no request is in flight, matching the
        // Cancel button, which is disabled while loading.
        AlertDialog(
            onDismissRequest = { if (!controller.isAccountDeletionLoading) controller.cancelAccountDeletion() },
            title = { Text(if (verified) "Номер подтверждён" else "Подтверждение номера") },
            text = {
                Column {
                    when (controller.accountDeletionStage) {
                        AccountDeletionStage.Starting -> Text("Готовим проверку номера телефона…")
                        // Shows the number to call in accountDeletionCallPhonePretty, with the
                        // status text below it.
                        AccountDeletionStage.AwaitingCall -> {
                            Text("Позвоните со своего номера на")
                            Text(
                                controller.accountDeletionCallPhonePretty,
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                            // The text switches once accountDeletionCallReceived is set, and the
                            // same flag disables the call button below.
                            Text(
                                text = if (controller.accountDeletionCallReceived)
                                    "Звонок получен. Проверяем его; аккаунт пока не удалён."
                                else "Звонок будет автоматически отклонён. Он только подтверждает номер и не удаляет аккаунт.",
                                modifier = Modifier.padding(top = 12.dp),
                            )
                        }
                        AccountDeletionStage.Verified -> {
                            Text("Звонок подтвердил номер. Аккаунт ещё не удалён. Для окончательного удаления нажмите кнопку ниже.")
                        }
                    }
                    // The spinner shows under whichever stage text applies while
                    // isAccountDeletionLoading is true.
                    if (controller.isAccountDeletionLoading) {
                        CircularProgressIndicator(Modifier.padding(top = 16.dp).size(24.dp), strokeWidth = 2.dp)
                    }
                    // The nullable deletion error is passed to TelreRexErrorMessage on every
                    // stage.
                    TelreRexErrorMessage(controller.accountDeletionError)
                }
            },
            confirmButton = {
                when (controller.accountDeletionStage) {
                    AccountDeletionStage.Starting -> {
                        // In Starting, a retry button appears only once loading has stopped; while
                        // loading, the confirm slot stays empty.
                        if (!controller.isAccountDeletionLoading) TextButton(onClick = controller::startAccountDeletion) {
                            Text("Повторить")
                        }
                    }
                    // Calling needs a URI from the controller; onClick also goes through let, so a
                    // null URI does nothing even if the button were enabled.
                    AccountDeletionStage.AwaitingCall -> TextButton(
                        onClick = { controller.accountDeletionCallUri?.let(uriHandler::openUri) },
                        enabled = controller.accountDeletionCallUri != null && !controller.accountDeletionCallReceived,
                    ) { Text("Позвонить") }
                    // Only the Verified stage offers the final confirmAccountDeletion call, and it
                    // is disabled while a request is running.
                    AccountDeletionStage.Verified -> TextButton(
                        onClick = controller::confirmAccountDeletion,
                        enabled = !controller.isAccountDeletionLoading,
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) { Text("Удалить аккаунт") }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = controller::cancelAccountDeletion,
                    enabled = !controller.isAccountDeletionLoading,
                ) { Text("Отмена") }
            },
        )
    }
}

/**
 * The form holds no state of its own: every value comes in as a parameter and every edit goes out
 * through a callback, so ProfileScreen owns the drafts. While isSaving is true, the top bar, the
 * avatar box and both fields get enabled = false, and the save button gets isLoading.
 */
@Composable
private fun ProfileSettings(
    phone: String,
    firstName: String,
    lastName: String,
    avatar: String,
    isSaving: Boolean,
    error: String?,
    onFirstNameChange: (String) -> Unit,
    onLastNameChange: (String) -> Unit,
    onAvatarClick: () -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onLogout: () -> Unit,
    onDeleteAccount: () -> Unit,
) {
    // The focus manager drives the keyboard actions: Next moves from last name down to first name,
    // and Done clears focus.
    val focusManager = LocalFocusManager.current
    Column(Modifier.fillMaxSize()) {
        TelreRexTopBar("Настройки профиля", onBack = onBack, enabled = !isSaving, titleStyle = MaterialTheme.typography.headlineLarge)
        // weight(1f) gives the list the height left below the top bar inside the full-size column.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(TelreRexDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                TelreRexCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The whole 88 dp box is the click target, so tapping either the image or
                        // the edit badge calls onAvatarClick.
                        Box(Modifier.size(88.dp).clickable(enabled = !isSaving, onClick = onAvatarClick)) {
                            Image(
                                painter = painterResource(AvatarResources.getAvatarOrDefault(avatar, Res.drawable.compose_multiplatform)),
                                contentDescription = "Изменить аватар",
                                modifier = Modifier.fillMaxSize().clip(CircleShape),
                            )
                            // The badge is aligned to the bottom-end corner and emitted after the
                            // image, so it is drawn on top of it.
                            Surface(
                                modifier = Modifier.align(Alignment.BottomEnd).size(28.dp),
                                shape = CircleShape,
                                color = MaterialTheme.colorScheme.primary,
                            ) { Icon(Icons.Rounded.Edit, null, Modifier.padding(5.dp), tint = Color.White) }
                        }
                        Text(phone, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 12.dp))
                    }
                }
            }
            // Last name comes before first name in this form, and its Next action moves focus down
            // to the first-name field.
            item {
                TelreRexTextField(lastName, onLastNameChange, "Фамилия", enabled = !isSaving,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }))
            }
            item {
                // Done submits only under the rule that enables the save button: both names must
                // be non-blank after the caller's 30-character cut.
                TelreRexTextField(firstName, onFirstNameChange, "Имя", enabled = !isSaving,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus(); if (firstName.isNotBlank() && lastName.isNotBlank()) onSave() }))
                // The update error sits under the first-name field, inside the same list item.
                TelreRexErrorMessage(error)
            }
            // Save stays disabled while either name is blank; for example, a name of only spaces
            // counts as blank.
            item { TelreRexPrimaryButton("Сохранить изменения", isLoading = isSaving, enabled = firstName.isNotBlank() && lastName.isNotBlank(), onClick = onSave) }
            item { Spacer(Modifier.height(24.dp)) }
            item {
                OutlinedButton(
                    onClick = onLogout, modifier = Modifier.fillMaxWidth().height(TelreRexDimens.buttonHeight),
                    shape = RoundedCornerShape(TelreRexDimens.controlCorner),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Выйти из аккаунта") }
            }
            item {
                TextButton(
                    onClick = onDeleteAccount,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Удалить аккаунт") }
            }
        }
    }
}

/**
 * Shows the invite's house address and apartment number. While processing is true, a 48 dp box
 * with a spinner replaces both buttons, so neither action can be tapped again until the caller
 * clears the flag.
 */
@Composable
internal fun IncomingInviteItem(invite: ApartmentInviteDto, processing: Boolean, onAccept: () -> Unit, onDecline: () -> Unit) {
    TelreRexCard(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()) {
            Text(invite.house.address, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text("Квартира ${invite.apartment.number}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 3.dp))
            Spacer(Modifier.height(14.dp))
            if (processing) Box(Modifier.fillMaxWidth().height(48.dp), Alignment.Center) { CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp) }
            else Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Accept and Decline split the row equally through weight(1f), with a fixed green
                // container for Accept and the theme's error color for Decline.
                Button(onClick = onAccept, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32), contentColor = Color.White)) { Text("Принять") }
                OutlinedButton(onClick = onDecline, modifier = Modifier.weight(1f), border = BorderStroke(1.dp, MaterialTheme.colorScheme.error), colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("Отклонить") }
            }
        }
    }
}

/**
 * Draws a four-column grid of every key from AvatarResources.getAvatarKeys. Tapping a cell reports
 * its key and leaves closing to the caller, while Close and outside taps both call onDismiss.
 */
@Composable
fun AvatarSelectionDialog(currentAvatar: String, onDismiss: () -> Unit, onAvatarSelected: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text("Выберите аватар") },
        text = {
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.height(350.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                gridItems(AvatarResources.getAvatarKeys()) { key ->
                    val selected = currentAvatar == key
                    // The selected key gets a 3 dp primary border and the others a 1 dp outline.
                    // clip comes before clickable, so the touch area is the circle. Padding after
                    // border insets the image inside the ring. The key itself is used as the
                    // image's content description.
                    Box(
                        Modifier.size(76.dp).clip(CircleShape).clickable { onAvatarSelected(key) }
                            .border(BorderStroke(if (selected) 3.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant), CircleShape)
                            .padding(4.dp),
                    ) { Image(painterResource(AvatarResources.getAvatarOrDefault(key, Res.drawable.compose_multiplatform)), key, Modifier.fillMaxSize().clip(CircleShape)) }
                }
            }
        },
    )
}

/**
 * Maps three exact, case-sensitive role codes to display labels; any other string, including
 * lowercase forms such as "tenant", is returned unchanged.
 */
fun String.toRoleName(): String = when (this) {
    "TENANT" -> "Арендатор"; "OWNER" -> "Владелец"; "RESIDENT" -> "Житель"; else -> this
}
