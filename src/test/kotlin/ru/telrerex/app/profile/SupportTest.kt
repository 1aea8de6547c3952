/*
 * Tests the support chat and the legal pages through controller.portal against the server's
 * profile state. Opening HelpScreen loads the messages and marks staff replies read. It also sets
 * their events viewed and removes each reply's shown notification, and sending trims the text.
 * refreshSupport is tested directly: it fetches all 250 replies, and a later call adds only the
 * newer one. AcknowledgedSupportEvents stores ids as a comma-separated string, skips entries that
 * are not positive numbers and keeps only the largest 512.
 */
package ru.telrerex.app.profile

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.runtime.CompositionLocalProvider
import androidx.test.core.app.ApplicationProvider
import com.russhwolf.settings.Settings
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.telrerex.app.features.call.EventNotifications
import ru.telrerex.app.features.home.AcknowledgedSupportEvents
import ru.telrerex.app.features.home.HelpScreen
import ru.telrerex.app.features.home.LegalScreen
import standin.server.ProfileState

/** The support chat (HelpScreen, PortalController.refreshSupport) and the legal documents. */
class SupportTest : ProfileAppTest() {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun chatLoadsMarksRepliesReadClearsTheirNotificationsAndSends() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Granted so the reply's notification can be posted and counted.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val reply = state.profile.staffReply(user, "Здравствуйте! Чем помочь?")
        EventNotifications.initialize(context)
        // Shown for the reply's event id with the support_reply type. This is the same event the
        // screen later marks viewed.
        EventNotifications.show(context, reply.eventId!!, "system", "Поддержка", reply.text, "support_reply")
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertEquals(1, notifications.size())

        compose.setContent { HelpScreen(controller) {} }
        // Reading the chat marks the reply read on the server.
        awaitMain { reply.read }
        compose.onNodeWithText("Здравствуйте! Чем помочь?").assertExists()
        awaitMain { notifications.size() == 0 }
        assertTrue(state.home.events.single { it.id == reply.eventId }.viewed)

        // The spaces around the text are trimmed: both the chat and the server get the bare
        // message.
        compose.onNodeWithText("Ваше сообщение").performTextInput("  Не открывается дверь ")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // Two messages: the staff reply and the one just sent.
        awaitMain { controller.portal.messages.size == 2 }
        compose.onNodeWithText("Не открывается дверь").assertExists()
        assertEquals("Не открывается дверь", state.profile.messages.last().text)
    }

    @Test
    fun supportPagesByHundredsAfterTheLastIdAndTheAcknowledgedSetKeepsThe512LargestIds() {
        // 250 replies, so one request of a hundred cannot return them all.
        repeat(250) { state.profile.staffReply(user, "Ответ $it") }
        fun refresh() {
            var done = false
            // refreshSupport is a suspend call, so it runs in the test scope and a flag marks its
            // end for the main-looper wait.
            scope.launch { controller.portal.refreshSupport(); done = true }
            awaitMain { done }
        }
        refresh()
        assertEquals(state.profile.messages.map { it.id }, controller.portal.messages.map { it.id })
        assertTrue(state.profile.messages.all { it.read })
        // A reply newer than the last known id. The second refresh adds just this one, giving 251.
        state.profile.staffReply(user, "Ещё ответ")
        refresh()
        assertEquals(251, controller.portal.messages.size)
        assertEquals("Ещё ответ", controller.portal.messages.last().text)

        // The stored string mixes valid ids with a non-number, a negative and a zero. Only 7 and 5
        // are kept.
        val settings = Settings().apply { putString("ids", "7,x,-3,0,5") }
        val acknowledged = AcknowledgedSupportEvents(settings, "ids")
        assertTrue(acknowledged.contains(7) && acknowledged.contains(5))
        assertFalse(acknowledged.contains(-3) || acknowledged.contains(0))
        // Adding 1..600 goes past 512 ids, so only the largest 512 are kept, 89 through 600. 88 is
        // the largest dropped, and 7 and 5 are dropped as well.
        acknowledged.add((1L..600L).toList())
        // A fresh instance reads from settings, showing that the trimmed set was written back.
        val reread = AcknowledgedSupportEvents(settings, "ids")
        assertFalse(reread.contains(88))
        assertTrue(reread.contains(89) && reread.contains(600))
    }

    @Test
    fun legalDocumentsOpenTheirUrls() {
        // An unavailable document joins the two the server already lists, making three.
        state.profile.documents += ProfileState.Document("offer", "Публичная оферта", available = false)
        controller.portal.load()
        awaitMain { controller.portal.documents.size == 3 }
        val opened = mutableListOf<String>()
        compose.setContent {
            // Replaces the URI handler so opened links are recorded instead of launched.
            CompositionLocalProvider(LocalUriHandler provides object : UriHandler { override fun openUri(uri: String) { opened += uri } }) {
                LegalScreen(controller) {}
            }
        }
        compose.onNodeWithText("Политика конфиденциальности").performClick()
        // The unavailable offer opens nothing and shows a notice instead, so only the privacy URL
        // is recorded.
        compose.onNodeWithText("Публичная оферта").performClick()
        compose.onNodeWithText("Документ готовится к публикации").assertExists()
        assertEquals(listOf(server.baseUrl + "legal/privacy"), opened)
    }
}
