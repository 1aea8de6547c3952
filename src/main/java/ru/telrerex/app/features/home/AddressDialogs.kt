/*
 * Three dialogs for managing a user's addresses through a PortalController: add an address from
 * the catalog, rename one or make it primary, and switch its notification categories. Each dialog
 * keeps its edits in remembered local state and writes to the portal only when the user confirms,
 * through requestConnection or updateHouse. The rename and notification dialogs work on every
 * object in portal.objects whose houseId equals the location id. Titles and button labels come
 * from the shared composable lambdas in ComposableSingletonsPortalScreens.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.telrerex.app.ui.components.TelreRexErrorMessage

/**
 * The alias shortens the many references to the shared label lambdas used in these dialogs.
 */
private typealias Labels = ComposableSingletonsPortalScreens

/**
 * Adds an address through the catalog: search a house, pick its entrance, type the apartment,
 * then send a connection request. The request then shows in My addresses (portal.requests).
 */
@Composable
internal fun AddAddressDialog(portal: PortalController, onDismiss: () -> Unit) {
    // This state is remembered without keys, so it survives recomposition but starts empty again
    // once the dialog leaves the composition and is shown anew.
    var search by remember { mutableStateOf("") }
    // A null house means the dialog is in the search step, and a chosen house switches it to the
    // details step. The entrance may stay null only for a house with no entrances, which the send
    // button's enabled check enforces.
    var house by remember { mutableStateOf<AddressCatalogHouse?>(null) }
    var entrance by remember { mutableStateOf<AddressCatalogEntrance?>(null) }
    var apartment by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }
    // Typing is debounced; each search replaces the previous one.
    LaunchedEffect(search) {
        // Because the effect is keyed on search, each keystroke cancels the pending delay and
        // restarts it, so only a query left unchanged for 300 ms reaches loadAddressCatalog. The
        // effect also runs once when the dialog opens, with the initial query.
        delay(300)
        portal.loadAddressCatalog(search)
    }
    // The house is copied to a plain local so it can be smart-cast to non-null inside the lambdas
    // below, which a delegated var does not allow.
    val selected = house
    AlertDialog(
        onDismissRequest = onDismiss,
        title = Labels.addAddressTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (selected == null) {
                    OutlinedTextField(value = search, onValueChange = { search = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    when {
                        // The branches are checked in order: loading wins over an error, and an
                        // error wins over the list.
                        portal.catalogLoading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                        portal.catalogError != null -> {
                            TelreRexErrorMessage(portal.catalogError)
                            // Retry reloads right away with the current text and skips the 300 ms
                            // debounce.
                            TextButton(onClick = { portal.loadAddressCatalog(search) }, content = Labels.catalogRetryButtonLabel)
                        }
                        else -> LazyColumn(Modifier.heightIn(max = 280.dp)) {
                            // Keying rows by catalog id keeps each row's identity stable when a
                            // new search replaces the list.
                            items(portal.addressCatalog, key = { it.id }) { item ->
                                Text(
                                    item.address,
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        house = item
                                        // singleOrNull preselects the entrance only when the house
                                        // has exactly one. With zero or several entrances it stays
                                        // null, so the user must pick a chip, or with zero can
                                        // send without one.
                                        entrance = item.entrances.singleOrNull()
                                    }.padding(vertical = 12.dp),
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                    }
                } else {
                    // Tapping the chosen address returns to the search step and clears the
                    // entrance. The search text is kept, so the last query and its results come
                    // back.
                    Text(
                        selected.address,
                        modifier = Modifier.clickable { house = null; entrance = null },
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // A chip counts as selected when it equals the current entrance, and the row
                    // wraps when the chips don't fit on one line.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        selected.entrances.forEach { item ->
                            FilterChip(selected = entrance == item, onClick = { entrance = item }, label = { Text("Подъезд ${item.number}") })
                        }
                    }
                    // The number keyboard is only a hint: any text is accepted, and the send
                    // button only requires it to be non-blank.
                    OutlinedTextField(
                        value = apartment,
                        onValueChange = { apartment = it },
                        label = Labels.apartmentLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(value = comment, onValueChange = { comment = it }, label = Labels.commentLabel, modifier = Modifier.fillMaxWidth())
                    // The portal error appears in the details step, where the connection request
                    // is sent.
                    TelreRexErrorMessage(portal.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (selected != null) {
                        // The entrance id is null for a house without entrances. The dialog closes
                        // only when requestConnection calls onSent, not when the button is tapped.
                        // Sending is enabled only when a house is chosen, the apartment is
                        // non-blank, and an entrance is picked or the house has none; for example,
                        // a house with two entrances, apartment "12" and no chip leaves it
                        // disabled.
                        portal.requestConnection(selected.address, apartment, comment, selected.id, entrance?.id, onSent = onDismiss)
                    }
                },
                enabled = selected != null && apartment.isNotBlank() && (entrance != null || selected.entrances.isEmpty()),
            ) { Text("Отправить заявку") }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Labels.cancelButtonLabel) },
    )
}

/**
 * Renames the address (every object of the house) and can make it the primary one.
 */
@Composable
internal fun AddressNameDialog(portal: PortalController, locationId: Long, currentName: String, onDismiss: () -> Unit) {
    // Keying on locationId resets the field when the dialog is shown for another location. A new
    // currentName for the same id leaves the typed text alone.
    var name by remember(locationId) { mutableStateOf(currentName) }
    // The list is recomputed on every recomposition from portal.objects, so it follows changes
    // made while the dialog is open.
    val objects = portal.objects.filter { it.houseId == locationId }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = Labels.addressNameTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = Labels.addressNameLabel,
                    placeholder = Labels.addressNamePlaceholder,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The option appears only when the house has objects and none of them is primary
                // yet. It saves primary = true at once and closes the dialog without saving the
                // typed name.
                if (objects.isNotEmpty() && objects.none { it.primary }) {
                    // Save sends the trimmed name without checking for blank input.
                    TextButton(onClick = {
                        portal.updateHouse(locationId, ObjectUpdateDto(primary = true))
                        onDismiss()
                    }) { Text("Сделать основным адресом") }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    portal.updateHouse(locationId, ObjectUpdateDto(name = name.trim()))
                    onDismiss()
                },
                content = Labels.saveButtonLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Labels.cancelButtonLabel) },
    )
}

/**
 * Turns the notification categories of an address on or off; the choice is saved on every object
 * of the house.
 */
@Composable
internal fun AddressNotificationsDialog(portal: PortalController, location: LocationDto, onDismiss: () -> Unit) {
    // These are every object of the house; the saved categories are applied to all of them through
    // updateHouse.
    val objects = portal.objects.filter { it.houseId == location.id }
    // Starting values come from the primary object, or from the first object when none is primary.
    // A house with no objects gives an empty map, which shows no switches and keeps Save disabled.
    val current = (objects.firstOrNull { it.primary } ?: objects.firstOrNull())?.categories.orEmpty()
    // The current values are read only when the map is first remembered for this location id.
    // Later recompositions keep the user's toggles, and a different location id starts over.
    val categories = remember(location.id) { mutableStateMapOf<String, Boolean>().apply { putAll(current) } }
    // On confirm, toMap copies the state map into a plain map, so the full set of categories is
    // sent, not only the ones changed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = Labels.addressNotificationsTitle,
        text = {
            Column {
                Text(location.address, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The keys are sorted by their raw string, so the rows keep a stable order
                // whatever order the map holds them in.
                categories.keys.sorted().forEach { key ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(categoryName(key), modifier = Modifier.weight(1f))
                        // A missing or false value shows as off, and each switch writes its new
                        // value straight into the state map.
                        Switch(checked = categories[key] == true, onCheckedChange = { categories[key] = it })
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    portal.updateHouse(location.id, ObjectUpdateDto(categories = categories.toMap()))
                    onDismiss()
                },
                enabled = categories.isNotEmpty(),
                content = Labels.saveButtonLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Labels.notificationsCancelButtonLabel) },
    )
}

/**
 * Known category keys map to Russian labels; any other key is shown as it stands, so a category
 * without a label still gets a switch.
 */
private fun categoryName(key: String) = when (key) {
    "missed_calls" -> "Пропущенные вызовы"
    "camera_events" -> "События камер"
    "financial" -> "Оплата услуг"
    "service_information" -> "Важная информация"
    "system" -> "Системные события"
    "news" -> "Новости"
    else -> key
}
