/*
 * Checks for the contacts read permission whenever requestKey changes and reports the outcome
 * through a callback. If the permission is already held, loading starts at once; otherwise the
 * permission launcher asks for it and its answer leads either to loading or to Denied. Loading
 * reads the device's phone rows off the main thread and keeps only numbers that parse as Russian
 * national digits, one contact per number.
 */
package ru.telrerex.app.features.invite

import android.Manifest
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.telrerex.app.utils.RussianPhoneNumber

@Composable
fun ContactsAccessEffect(
    requestKey: Int,
    onResult: (ContactsAccessResult) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both the coroutine and the launcher callback read this, so they always call the latest
    // onResult even after recomposition with a new lambda.
    val currentOnResult by rememberUpdatedState(onResult)

    val loadContacts = {
        scope.launch {
            // The provider query runs on the IO dispatcher; the callback on the next line runs
            // back in the composition scope's context.
            val contacts = withContext(Dispatchers.IO) {
                readRussianContacts(context.contentResolver)
            }
            currentOnResult(ContactsAccessResult.Available(contacts))
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            loadContacts()
        } else {
            currentOnResult(ContactsAccessResult.Denied)
        }
    }

    // Runs on first composition and again only when requestKey takes a new value, so callers bump
    // the key to ask again.
    LaunchedEffect(requestKey) {
        if (
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            loadContacts()
        } else {
            permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }
}

/**
 * Each row is one phone number, so a contact with two numbers appears twice, sorted
 * case-insensitively by name.
 */
private fun readRussianContacts(contentResolver: ContentResolver): List<DeviceContact> {
    val projection = arrayOf(
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
    )
    return buildList {
        contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE ASC",
        )?.use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            )
            val numberIndex = cursor.getColumnIndexOrThrow(
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            )
            while (cursor.moveToNext()) {
                // Rows where parseNationalDigits returns null are skipped by the continue.
                val nationalPhone = RussianPhoneNumber.parseNationalDigits(
                    cursor.getString(numberIndex).orEmpty(),
                ) ?: continue
                add(
                    DeviceContact(
                        name = cursor.getString(nameIndex).orEmpty().ifBlank { "Без имени" },
                        nationalPhone = nationalPhone,
                    ),
                )
            }
        }
    }.distinctBy { contact -> contact.nationalPhone }
}
