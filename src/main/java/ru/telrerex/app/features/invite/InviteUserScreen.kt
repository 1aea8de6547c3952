/*
 * Shows a screen for inviting someone to one apartment by phone number, typed in or picked from
 * the device's contacts, together with a role chosen from InviteRole. The phone text, role and
 * contacts state live in local Compose state, while sending, errors and the invite request itself
 * belong to HomeController. Each edit passes through RussianPhoneNumber.nationalDigitsFromInput,
 * then filters the contact list and is checked by RussianPhoneNumber.isSupported, which gates both
 * the keyboard Done action and the primary button. Both paths call inviteResident with the role's
 * apiValue and pass onBack as onSuccess, so a successful invite leaves the screen.
 */
package ru.telrerex.app.features.invite

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.telrerex.app.features.home.ApartmentDto
import ru.telrerex.app.features.home.HomeController
import ru.telrerex.app.ui.components.TelreRexErrorMessage
import ru.telrerex.app.ui.components.TelreRexPrimaryButton
import ru.telrerex.app.ui.components.TelreRexTextField
import ru.telrerex.app.ui.components.TelreRexTopBar
import ru.telrerex.app.ui.theme.TelreRexDimens
import ru.telrerex.app.utils.RuPhoneVisualTransformation
import ru.telrerex.app.utils.RussianPhoneNumber

@Composable
fun InviteUserScreen(
    controller: HomeController,
    apartment: ApartmentDto,
    onBack: () -> Unit
) {
    // Keyed on apartment.id, so opening the screen for another apartment starts with an empty
    // number and the RESIDENT role again.
    var phoneInput by remember(apartment.id) { mutableStateOf("") }
    var selectedRole by remember(apartment.id) { mutableStateOf(InviteRole.RESIDENT) }
    // Not keyed on the apartment, so contacts already loaded stay in place when apartment.id
    // changes and are not fetched again for that reason.
    var contacts by remember { mutableStateOf<List<DeviceContact>>(emptyList()) }
    // Starts true so the spinner shows until ContactsAccessEffect reports its first result.
    var contactsLoading by remember { mutableStateOf(true) }
    var contactsPermissionDenied by remember { mutableStateOf(false) }
    // Only ever incremented, by the retry button; each new value is a distinct requestKey for
    // ContactsAccessEffect.
    var contactsRequestKey by remember { mutableIntStateOf(0) }
    // Remembered so the same transformation instance is reused across recompositions rather than
    // rebuilt each time.
    val phoneVisualTransformation = remember { RuPhoneVisualTransformation() }

    // Runs on first composition and again whenever apartment.id changes, so an error or result
    // left from an earlier invite is not shown here.
    LaunchedEffect(apartment.id) {
        controller.clearInviteState()
    }

    // Bumping contactsRequestKey asks for contacts access again
    ContactsAccessEffect(requestKey = contactsRequestKey) { result ->
        contactsLoading = false
        // Loading is cleared before the branch, so either outcome hides the spinner; a denial also
        // empties the list so no stale contacts stay visible.
        when (result) {
            is ContactsAccessResult.Available -> {
                contacts = result.contacts
                contactsPermissionDenied = false
            }
            ContactsAccessResult.Denied -> {
                contacts = emptyList()
                contactsPermissionDenied = true
            }
        }
    }

    // Matching is a substring test on the stored national digits, recomputed only when contacts or
    // phoneInput change; for example an input of "912" keeps both "9123456789" and "4959120000",
    // and an empty input keeps every contact.
    val filteredContacts = remember(contacts, phoneInput) {
        if (phoneInput.isEmpty()) contacts else contacts.filter { it.nationalPhone.contains(phoneInput) }
    }
    // Read on every recomposition; false disables the invite button and makes the Done key do
    // nothing.
    val phoneComplete = RussianPhoneNumber.isSupported(phoneInput)
    // Exact match only, so a number that is merely a prefix of a contact's number does not count
    // as matching.
    val matchesContact = contacts.any { it.nationalPhone == phoneInput }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
        ) {
            TelreRexTopBar(
                title = "Пригласить жильца",
                onBack = onBack,
                subtitle = "Квартира ${apartment.apartmentNumber}",
                titleStyle = MaterialTheme.typography.titleLarge.copy(
                    fontWeight = FontWeight.SemiBold
                ),
                subtitleStyle = MaterialTheme.typography.bodyMedium
            )

            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = TelreRexDimens.screenPadding)) {
                // The field holds whatever nationalDigitsFromInput returns, not the raw typed
                // text, and "+7" is shown as separate leading text. The field is disabled while an
                // invite is being sent.
                TelreRexTextField(
                    value = phoneInput,
                    onValueChange = {
                        phoneInput = RussianPhoneNumber.nationalDigitsFromInput(it)
                        controller.clearInviteState()
                    },
                    placeholder = "(999) 999-99-99",
                    enabled = !controller.isInviteSending,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Phone,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (phoneComplete) {
                                // Uses phoneComplete from the latest composition; this is the same
                                // request the primary button sends, so the keyboard and the button
                                // behave alike.
                                controller.inviteResident(
                                    apartment = apartment,
                                    nationalPhone = phoneInput,
                                    role = selectedRole.apiValue,
                                    onSuccess = onBack
                                )
                            }
                        }
                    ),
                    leadingText = "+7",
                    visualTransformation = phoneVisualTransformation
                )
                Text(
                    text = "Введите номер или выберите его из контактов",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp)
                )
                Text(
                    text = "Роль",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 16.dp)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One chip per InviteRole entry, each given equal width with weight(1f);
                    // changing the role clears controller invite state just as editing the number
                    // does.
                    InviteRole.entries.forEach { role ->
                        FilterChip(
                            selected = selectedRole == role,
                            onClick = {
                                selectedRole = role
                                controller.clearInviteState()
                            },
                            label = {
                                Text(text = role.title)
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !controller.isInviteSending
                        )
                    }
                }
                // The hint appears only for a complete number that matches no contact, and never
                // after access was denied, since then no contact list exists to compare with.
                if (phoneComplete && !matchesContact && !contactsPermissionDenied) {
                    Text(
                        text = "Такого номера нет в контактах — его всё равно можно пригласить",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
                // Shows controller.inviteError; every input change above calls clearInviteState,
                // so an error refers only to the current number and role.
                TelreRexErrorMessage(message = controller.inviteError)
                Spacer(modifier = Modifier.height(12.dp))
            }

            // weight(1f) lets the contacts area take whatever height remains between the input
            // block and the bottom button.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // Branch order sets priority: loading first, then denial, then the empty state, so
                // an empty list is never reported while a request is still pending.
                when {
                    contactsLoading ->
                        CircularProgressIndicator(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(28.dp),
                            strokeWidth = 2.dp
                        )
                    contactsPermissionDenied ->
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(TelreRexDimens.screenPadding),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Text(
                                text = "Доступ к контактам не предоставлен. Номер можно ввести вручную.",
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            // Sets loading and clears denial before bumping the key, so the
                            // spinner replaces this message at once while ContactsAccessEffect
                            // asks again.
                            OutlinedButton(
                                onClick = {
                                    contactsLoading = true
                                    contactsPermissionDenied = false
                                    contactsRequestKey++
                                }
                            ) {
                                Text("Разрешить доступ")
                            }
                        }
                    // With an empty input, an empty filtered list means the contacts list itself
                    // is empty; otherwise the filter rejected every contact.
                    filteredContacts.isEmpty() ->
                        Text(
                            text = if (phoneInput.isEmpty()) "В контактах нет российских номеров" else "Контакты не найдены",
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.align(Alignment.Center)
                        )
                    else ->
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Keys combine phone and name, so rows keep their identity as the
                            // filter adds or removes items. Tapping a row copies that contact's
                            // national digits into phoneInput, which in turn narrows the list to
                            // matches.
                            items(
                                filteredContacts.size,
                                key = { index ->
                                    val contact = filteredContacts[index]
                                    "${contact.nationalPhone}:${contact.name}"
                                }
                            ) { index ->
                                ContactRow(
                                    contact = filteredContacts[index],
                                    onClick = {
                                        phoneInput = filteredContacts[index].nationalPhone
                                        controller.clearInviteState()
                                    }
                                )
                            }
                        }
                }
            }

            // The label formats phoneInput even while the number is incomplete; enabled depends
            // only on phoneComplete, and isLoading mirrors controller.isInviteSending.
            TelreRexPrimaryButton(
                text = "Пригласить ${RussianPhoneNumber.format(phoneInput)}",
                onClick = {
                    controller.inviteResident(
                        apartment = apartment,
                        nationalPhone = phoneInput,
                        role = selectedRole.apiValue,
                        onSuccess = onBack
                    )
                },
                enabled = phoneComplete,
                isLoading = controller.isInviteSending,
                modifier = Modifier.padding(
                    start = TelreRexDimens.screenPadding,
                    end = TelreRexDimens.screenPadding,
                    bottom = TelreRexDimens.screenPadding
                )
            )
        }
    }
}

@Composable
private fun ContactRow(
    contact: DeviceContact,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the whole width, horizontal padding included, responds to
    // a tap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = TelreRexDimens.screenPadding)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(42.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surfaceContainerHighest
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // A null contentDescription marks the avatar icon as decorative; the name and
                    // number text beside it carry the meaning.
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text(
                    text = contact.name,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium
                )
                // Shows the number through RussianPhoneNumber.format, the same formatter the
                // invite button label uses.
                Text(
                    text = RussianPhoneNumber.format(contact.nationalPhone),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // Drawn under every row, the last one included, inside the clickable column.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
