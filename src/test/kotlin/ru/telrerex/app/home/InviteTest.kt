/*
 * Tests the invite screen for the fixture apartment. A denied contacts permission shows a
 * manual-entry notice. Retrying and granting loads the test contacts provider, and picking a
 * contact sends a resident invite with a normalized number. A short typed number is refused before
 * any request, while a valid one with the tenant role is sent. Robolectric shows no permission
 * dialog, so the answers are delivered by hand through shadows.
 */
package ru.telrerex.app.home

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.telrerex.app.features.invite.InviteUserScreen
import ru.telrerex.app.ui.theme.IntercomTheme

class InviteTest : HomeFixture() {
    /**
     * Set by the screen's close callback; the tests wait on it after a successful invite.
     */
    private var closed = false

    private fun showInvite() {
        loadHome()
        // single() requires exactly one location with one apartment, which holds for the fixture.
        val apartmentDto = controller.locations.single().apartments.single()
        compose.setContent { IntercomTheme { InviteUserScreen(controller, apartmentDto) { closed = true } } }
    }

    /** Answers the pending READ_CONTACTS request as the user would. */
    private fun answerContactsRequest(granted: Boolean) {
        val activity = compose.activity
        // The grant must be in the shadow application before the result arrives, so that a later
        // permission check passes.
        if (granted) shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The request the screen itself issued, reused so the request code matches.
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // This activity callback forwards the result to the Activity Result registry, which
        // delivers it to the screen's launcher.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun aResidentIsInvitedFromContactsAfterAccessIsRetried() {
        // The provider is registered under the contacts authority before the screen queries it.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        showInvite()
        answerContactsRequest(granted = false)
        compose.onNodeWithText("Доступ к контактам не предоставлен. Номер можно ввести вручную.").assertExists()
        compose.onNodeWithText("Разрешить доступ").performClick()
        answerContactsRequest(granted = true)
        // Contacts load asynchronously after the grant.
        awaitMain { compose.onAllNodesWithText("Ольга").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Ольга").performClick()
        // The contact's "8 (912) …" number is shown in +7 form on the invite button.
        compose.onNodeWithText("Пригласить +7 (912) 345-67-89").performClick()
        awaitMain { closed }
        assertEquals("Приглашение создано", controller.actionMessage)
        val invite = home.invites.single()
        // The phone is stored as +7 followed by ten digits.
        assertEquals(listOf("+79123456789", "RESIDENT", apartment.id), listOf(invite.phone, invite.role, invite.apartmentId))
    }

    @Test
    fun aTypedNumberInvitesATenantAndAnInvalidNumberIsRefusedBeforeAnyRequest() {
        showInvite()
        answerContactsRequest(granted = false)
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("12345")
        // Five digits cannot form a Russian number, so the button stays disabled.
        compose.onNodeWithText("Пригласить +7 12345").assertIsNotEnabled()
        // The controller is called directly to show that validation sets inviteError at once and
        // sends nothing to the server.
        controller.inviteResident(controller.locations.single().apartments.single(), "12345", "RESIDENT") { closed = true }
        assertEquals("Поддерживаются только российские номера", controller.inviteError)
        assertTrue(home.invites.isEmpty())

        // A formatted number with spaces and dashes is accepted and normalized.
        field.performTextReplacement("+7 900 123-45-67")
        compose.onNodeWithText("Арендатор").performClick()
        compose.onNodeWithText("Пригласить +7 (900) 123-45-67").performClick()
        awaitMain { closed }
        assertEquals(listOf("+79001234567" to "TENANT"), home.invites.map { it.phone to it.role })
    }

    /** The phone's contacts: one Russian number, one foreign. */
    class Contacts : ContentProvider() {
        /**
         * query ignores its arguments and always returns the same two rows; the write methods do
         * nothing.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
                addRow(arrayOf("Ольга", "8 (912) 345-67-89"))
                addRow(arrayOf("John", "+1 555 010 0000"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
