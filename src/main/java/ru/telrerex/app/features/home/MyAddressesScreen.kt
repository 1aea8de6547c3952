/*
 * Renders the list of the user's addresses. Each location becomes a card showing its apartments,
 * residents and pending invitations, with an add-address button and the portal's requests below
 * the cards. MyAddressesScreen reads the loading flag, the lists and the sets of in-progress ids
 * from HomeController and passes them down to LocationItem, which draws one card. Actions inside a
 * card never call the controller directly. Each one sets a remembered nullable field, and the
 * dialogs composed after the Scaffold appear while their field is non-null and clear it on
 * dismiss. Only the confirm buttons of the remove-resident and cancel-invite dialogs call the
 * controller, and each clears its field before calling.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.PersonRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import telrerex.composeapp.generated.resources.Res
import telrerex.composeapp.generated.resources.address_actions_add
import telrerex.composeapp.generated.resources.address_actions_nickname
import telrerex.composeapp.generated.resources.address_actions_notifications
import telrerex.composeapp.generated.resources.address_actions_open
import telrerex.composeapp.generated.resources.compose_multiplatform
import telrerex.composeapp.generated.resources.dialog_cancel
import telrerex.composeapp.generated.resources.invite_cancel
import telrerex.composeapp.generated.resources.invite_cancel_title
import telrerex.composeapp.generated.resources.resident_remove_confirm
import telrerex.composeapp.generated.resources.resident_remove_title
import ru.telrerex.app.ui.components.TelreRexCard
import ru.telrerex.app.ui.components.TelreRexErrorMessage
import ru.telrerex.app.ui.theme.TelreRexDimens
import ru.telrerex.app.utils.AvatarResources
import ru.telrerex.app.utils.RussianPhoneNumber

/**
 * The Scaffold hosts the given snackbarHostState, so messages posted through it elsewhere appear
 * here. onInviteClick receives the apartment whose add-person button was pressed, and onBack is
 * passed on to PageTitle.
 */
@Composable
internal fun MyAddressesScreen(
    controller: HomeController,
    onInviteClick: (ApartmentDto) -> Unit,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    // Each of these five remembered values controls one dialog below: null, or false for the add
    // flag, means that dialog is hidden. Because they are held with remember, they survive
    // recomposition but are reset when the screen leaves the composition, so an open dialog does
    // not come back.
    var residentToRemove by remember { mutableStateOf<ResidentDto?>(null) }
    var inviteToCancel by remember { mutableStateOf<ApartmentInviteDto?>(null) }
    // Both location fields hold the whole LocationDto rather than just its id. The rename dialog
    // also needs the address as a fallback name, and the notifications dialog receives the full
    // location.
    var locationToRename by remember { mutableStateOf<LocationDto?>(null) }
    var locationForNotifications by remember { mutableStateOf<LocationDto?>(null) }
    var isAddingAddress by remember { mutableStateOf(false) }

    // The Scaffold's inner padding is applied and then consumed, so the following
    // safeDrawingPadding adds only the insets not already covered. Without the consume step, the
    // system bar insets would be padded twice.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.surface,
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .safeDrawingPadding(),
        ) {
            PageTitle("Мои адреса", onBack)
            // weight(1f) gives the list all the height left below the title, so the list scrolls
            // inside that area instead of pushing the title off screen.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(TelreRexDimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Exactly one branch is emitted. The loading placeholder takes priority, so stale
                // or empty location data is never shown while loading. Only when loading is false
                // does an empty list show the empty item, and otherwise there is one item per
                // location. The add button and the requests after this when are emitted in all
                // three cases.
                when {
                    controller.isLocationsLoading -> item {
                        LoadingLocationsItem()
                    }
                    controller.locations.isEmpty() -> item {
                        EmptyLocationsItem()
                    }
                    else -> {
                        // Items are keyed by location.id, so per-item state such as the remembered
                        // menuOpen flag stays with its location when the list changes order.
                        // LazyColumn requires these keys to be unique. The nickname is the name of
                        // the first house whose key is "house-" plus the id: location 7 matches
                        // key "house-7". With no match it is null, and the card shows no nickname
                        // line.
                        items(
                            items = controller.locations,
                            key = { location -> location.id },
                        ) { location ->
                            LocationItem(
                                location = location,
                                onInviteClick = onInviteClick,
                                onRemoveResident = { residentToRemove = it },
                                onCancelInvite = { inviteToCancel = it },
                                removingResidentIds = controller.removingResidentIds,
                                cancelingInviteIds = controller.cancelingInviteIds,
                                nickname = controller.houses.firstOrNull { it.key == "house-${location.id}" }?.name,
                                headerActions = {
                                    var menuOpen by remember(location.id) { mutableStateOf(false) }
                                    IconButton(onClick = { menuOpen = true }) {
                                        // menuOpen is remembered per location.id. The button sets
                                        // it true, and dismissing the menu or choosing either item
                                        // sets it false.
                                        Icon(
                                            Icons.Rounded.MoreVert,
                                            contentDescription = stringResource(Res.string.address_actions_open),
                                        )
                                    }
                                    DropdownMenu(
                                        expanded = menuOpen,
                                        onDismissRequest = { menuOpen = false },
                                    ) {
                                        // Each menu item closes the menu before setting the
                                        // screen-level field, so the dialog appears without the
                                        // dropdown still open behind it.
                                        DropdownMenuItem(
                                            text = { Text(stringResource(Res.string.address_actions_nickname)) },
                                            onClick = {
                                                menuOpen = false
                                                locationToRename = location
                                            },
                                            leadingIcon = { Icon(Icons.Rounded.Edit, contentDescription = null) },
                                        )
                                        // This item works the same way as the rename item but sets
                                        // locationForNotifications. That opens
                                        // AddressNotificationsDialog for this location after the
                                        // menu closes.
                                        DropdownMenuItem(
                                            text = { Text(stringResource(Res.string.address_actions_notifications)) },
                                            onClick = {
                                                menuOpen = false
                                                locationForNotifications = location
                                            },
                                            leadingIcon = {
                                                Icon(
                                                    Icons.Rounded.Notifications,
                                                    contentDescription = null,
                                                )
                                            },
                                        )
                                    }
                                },
                            )
                        }
                    }
                }
                // The add button and its error message share one unkeyed item placed after all the
                // location items. The click clears controller.portal.error before opening the
                // dialog, so an error from an earlier attempt is not left on screen while a new
                // one starts.
                item {
                    OutlinedButton(
                        onClick = {
                            controller.portal.error = null
                            isAddingAddress = true
                        },
                        modifier = Modifier.fillMaxWidth().height(TelreRexDimens.buttonHeight),
                        shape = RoundedCornerShape(TelreRexDimens.controlCorner),
                    ) {
                        Text(stringResource(Res.string.address_actions_add))
                    }
                    // The portal's current error is passed through unchanged, including null, so
                    // anything the add flow stores there shows beneath the button.
                    TelreRexErrorMessage(controller.portal.error)
                }
                // Request keys carry a "request-" prefix so they stay distinct from the location
                // keys in the same LazyColumn. For example, location 5 is keyed by its id, while
                // request 5 is keyed "request-5".
                items(
                    items = controller.portal.requests,
                    key = { request -> "request-${request.id}" },
                ) { request ->
                    RequestItem(request = request)
                }
            }
        }
    }

    // The dialogs are composed outside the Scaffold, each gated by its own field. They are checked
    // independently of one another, and each dismiss callback resets only its own field.
    if (isAddingAddress) {
        // The add-address dialog works on controller.portal. Dismissing it only lowers the flag.
        // Clearing errors is done by the button before it opens, not here.
        AddAddressDialog(controller.portal, onDismiss = { isAddingAddress = false })
    }
    locationForNotifications?.let { location ->
        AddressNotificationsDialog(
            portal = controller.portal,
            location = location,
            onDismiss = { locationForNotifications = null },
        )
    }
    // currentName uses the same "house-<id>" lookup as the card's nickname and falls back to the
    // location's address when no house matches. So a location without a nickname passes its
    // address as the current name.
    locationToRename?.let { location ->
        AddressNameDialog(
            portal = controller.portal,
            locationId = location.id,
            currentName = controller.houses
                .firstOrNull { it.key == "house-${location.id}" }
                ?.name
                ?: location.address,
            onDismiss = { locationToRename = null },
        )
    }
    // Confirming clears residentToRemove before calling removeResident, so the dialog closes at
    // once. The card then shows a spinner in place of the remove button for as long as the
    // resident's id is in controller.removingResidentIds.
    residentToRemove?.let { resident ->
        AlertDialog(
            onDismissRequest = { residentToRemove = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        residentToRemove = null
                        controller.removeResident(resident.id)
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text(stringResource(Res.string.resident_remove_confirm)) }
            },
            dismissButton = { TextButton(onClick = { residentToRemove = null }) { Text(stringResource(Res.string.dialog_cancel)) } },
            title = { Text(stringResource(Res.string.resident_remove_title)) },
            text = { Text("${resident.name} потеряет доступ к квартире.") },
        )
    }
    // If parseNationalDigits returns null, the raw phone string is shown as stored. Otherwise the
    // parsed digits are passed to format. This is the same fallback the card uses for invite rows.
    inviteToCancel?.let { invite ->
        val rawPhone = invite.phone
        val formattedPhone = (RussianPhoneNumber.parseNationalDigits(rawPhone)
            ?.let(RussianPhoneNumber::format))
            ?: rawPhone
        // This follows the removal dialog's pattern: confirming clears inviteToCancel first and
        // then calls cancelInvite with the invite id. Progress is shown in the card through
        // cancelingInviteIds.
        AlertDialog(
            onDismissRequest = { inviteToCancel = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        inviteToCancel = null
                        controller.cancelInvite(invite.id)
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text(stringResource(Res.string.invite_cancel)) }
            },
            dismissButton = { TextButton(onClick = { inviteToCancel = null }) { Text(stringResource(Res.string.dialog_cancel)) } },
            title = { Text(stringResource(Res.string.invite_cancel_title)) },
            text = { Text("Приглашение для $formattedPhone будет удалено.") },
        )
    }
}

/**
 * Draws one location card. removingResidentIds and cancelingInviteIds mark the rows whose action
 * is in progress. nickname and headerActions are optional: when they are null, the nickname line
 * and the header controls are left out.
 */
@Composable
internal fun LocationItem(
    location: LocationDto,
    onInviteClick: (ApartmentDto) -> Unit,
    onRemoveResident: (ResidentDto) -> Unit,
    onCancelInvite: (ApartmentInviteDto) -> Unit,
    removingResidentIds: Set<Long>,
    cancelingInviteIds: Set<Long>,
    nickname: String? = null,
    headerActions: (@Composable () -> Unit)? = null,
) {
    TelreRexCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Rounded.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(10.dp))
                // The address takes weight(1f), so a long address wraps within the space left
                // over. headerActions stays at the end of the row instead of being pushed off.
                Text(
                    location.address,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                headerActions?.invoke()
            }
            nickname?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // For each apartment, pending invites are picked from the location-wide invite list by
            // matching apartment id and the exact status "PENDING". Invites with any other status
            // are never drawn. For example, an invite for apartment 2 never appears under
            // apartment 1.
            location.apartments.forEach { apartment ->
                val pendingInvites = location.invites.filter { invite ->
                    invite.apartment.id == apartment.id && invite.status == "PENDING"
                }
                // A divider is drawn before every apartment, including the first, which separates
                // it from the address header.
                HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp), color = MaterialTheme.colorScheme.outlineVariant)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Квартира ${apartment.apartmentNumber}",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "Подъезд ${apartment.entranceNumber} · ${apartment.myRole.toRoleName()}",
                            modifier = Modifier.padding(top = 3.dp),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The add-person button appears only when the viewer's role in this apartment
                    // is exactly "OWNER". It passes the whole apartment to onInviteClick.
                    if (apartment.myRole == "OWNER") {
                        IconButton(onClick = { onInviteClick(apartment) }) {
                            Icon(
                                Icons.Rounded.PersonAdd,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }

                // The nested column is omitted when there are neither residents nor pending
                // invites, so an empty apartment gets no extra top padding.
                if (apartment.residents.isNotEmpty() || pendingInvites.isNotEmpty()) {
                    Column(
                        modifier = Modifier.padding(top = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        apartment.residents.forEach { resident ->
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // A null avatar is passed as an empty string, together with
                                // compose_multiplatform as the fallback drawable for
                                // getAvatarOrDefault.
                                Image(
                                    painter = painterResource(
                                        AvatarResources.getAvatarOrDefault(
                                            resident.avatar ?: "",
                                            Res.drawable.compose_multiplatform,
                                        ),
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier.size(36.dp).clip(CircleShape),
                                )
                                Spacer(Modifier.width(10.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        resident.name,
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                    Text(
                                        resident.role.toRoleName(),
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                // A remove control appears only when the viewer is an OWNER and
                                // the resident's role is RESIDENT or TENANT. Residents with any
                                // other role, such as another OWNER, get no control.
                                if (
                                    apartment.myRole == "OWNER" &&
                                    (resident.role == "RESIDENT" || resident.role == "TENANT")
                                ) {
                                    // The fixed 48dp box keeps the row width the same whether it
                                    // holds the spinner or the button, so text does not shift
                                    // while a removal runs.
                                    Box(
                                        modifier = Modifier.size(48.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // While the resident's id is in removingResidentIds, the
                                        // spinner replaces the button. This means a second removal
                                        // request cannot be started for that resident from this
                                        // row.
                                        if (resident.id in removingResidentIds) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(20.dp),
                                                strokeWidth = 2.dp,
                                            )
                                        } else {
                                            IconButton(
                                                onClick = { onRemoveResident(resident) },
                                            ) {
                                                Icon(
                                                    Icons.Rounded.PersonRemove,
                                                    contentDescription = null,
                                                    tint = MaterialTheme.colorScheme.error,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        pendingInvites.forEach { invite ->
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // The two spacers match the 36dp avatar and 10dp gap of resident
                                // rows, so invite phone numbers line up with resident names.
                                Spacer(Modifier.size(36.dp))
                                Spacer(Modifier.width(10.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    // The phone is formatted only when parseNationalDigits
                                    // succeeds. Otherwise the stored string is shown unchanged, as
                                    // in the cancel dialog.
                                    val formattedPhone = RussianPhoneNumber.parseNationalDigits(invite.phone)
                                        ?.let(RussianPhoneNumber::format)
                                        ?: invite.phone
                                    Text(
                                        formattedPhone,
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                    Text(
                                        "Ожидание",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                // Only an OWNER of the apartment can cancel. Unlike residents,
                                // invites are not filtered further by role, so every pending
                                // invite gets the control.
                                if (apartment.myRole == "OWNER") {
                                    Box(
                                        modifier = Modifier.size(48.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // This mirrors the resident row: an invite id in
                                        // cancelingInviteIds shows a spinner instead of the cancel
                                        // button. The cancel callback hands the whole invite up to
                                        // the screen's confirmation dialog.
                                        if (invite.id in cancelingInviteIds) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(20.dp),
                                                strokeWidth = 2.dp,
                                            )
                                        } else {
                                            IconButton(
                                                onClick = { onCancelInvite(invite) },
                                            ) {
                                                Icon(
                                                    Icons.Rounded.PersonRemove,
                                                    contentDescription = null,
                                                    tint = MaterialTheme.colorScheme.error,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
