/*
 * Feeds data pushes to the messaging service, then inspects the notifications Robolectric records
 * and the signal the service publishes on AndroidIncomingCallEvents. Incoming-call notifications
 * are keyed by tag "incoming_call_<id>" with id 1001. Event notifications use tag "event_<id>"
 * with the event id as the notification id. No TelephonyController is built here, so only the
 * service's own handling is checked.
 */
package ru.telrerex.app.call

import android.app.Notification
import android.app.NotificationManager
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.telrerex.app.MainActivity
import ru.telrerex.app.core.InstallationId
import ru.telrerex.app.features.call.AndroidIncomingCallEvents
import ru.telrerex.app.features.call.PushCallSignal
import com.russhwolf.settings.Settings

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest : CallFixture() {
    private val manager get() = context.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager)

    /**
     * Registers this installation's device for the user before ringing. ring's result is forced
     * with !!, so a ring that returns null fails the test at this point.
     */
    private fun ringingCall() = calls.run {
        register(user, InstallationId(Settings()).value, "ANDROID", "token", true)
        ring(user, intercom)!!
    }

    @Test
    fun incomingCallPushRingsWithFullScreenAndActionIntentsToMainActivity() {
        val call = ringingCall()
        push(calls.incomingPush(call))
        val ringing = notifications.getNotification("incoming_call_${call.id}", 1001)
        assertEquals("incoming_calls_v2", ringing.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("incoming_calls_v2").importance)
        assertEquals("ул. Садовая, 5", ringing.extras.getString(Notification.EXTRA_TEXT))
        // Both the full-screen intent and the tap intent must open MainActivity with the
        // incoming-call action and the call id. The -1 default only appears if the extra is
        // missing.
        for (intent in listOf(ringing.fullScreenIntent, ringing.contentIntent).map { shadowOf(it).savedIntent }) {
            assertEquals(MainActivity::class.java.name, intent.component!!.className)
            assertEquals("ru.telrerex.app.action.INCOMING_CALL", intent.action)
            assertEquals(call.id, intent.getLongExtra("incoming_call_id", -1))
        }
        // The action buttons are checked in order: answer first, then decline.
        assertEquals(listOf("answer", "decline"), ringing.actions.map { shadowOf(it.actionIntent).savedIntent.getStringExtra("incoming_call_action") })
        assertEquals(PushCallSignal(call.id), AndroidIncomingCallEvents.signal.value)
    }

    @Test
    fun staleAndClosedCallPushesAreDropped() {
        val stale = ringingCall()
        // An expires_at one second in the past makes the push stale, so it must produce neither a
        // notification nor a signal.
        push(calls.incomingPush(stale) + ("expires_at" to Instant.now().minusSeconds(1).toString()))
        assertNull(notifications.getNotification("incoming_call_${stale.id}", 1001))
        assertNotEquals(stale.id, AndroidIncomingCallEvents.signal.value?.callId)

        val closed = ringingCall()
        // The ended push arrives first. The later incoming push for the same call is still
        // dropped, and the last signal stays the ended one.
        push(calls.endedPush(closed))
        push(calls.incomingPush(closed))
        assertNull(notifications.getNotification("incoming_call_${closed.id}", 1001))
        assertEquals(PushCallSignal(closed.id, ended = true), AndroidIncomingCallEvents.signal.value)
    }

    @Test
    fun eventAndLoginCodePushesNotifyOnlyWhileSignedIn() {
        push(mapOf("type" to "event", "event_id" to "77", "category" to "camera_events", "title" to "Движение", "body" to "У подъезда"))
        val event = notifications.getNotification("event_77", 77)
        // The channel id is "events_" followed by the push's category.
        assertEquals("events_camera_events", event.channelId)
        assertEquals(77L, shadowOf(event.contentIntent).savedIntent.getLongExtra("event_id", -1))

        push(mapOf("type" to "login_code", "code" to "1234"))
        assertTrue(notifications.allNotifications.any { it.channelId == "login_codes" })

        // Clearing the tokens signs the user out. From here on, the notification count must not
        // change for either an event push or an incoming-call push.
        storage.clear()
        val shown = notifications.size()
        push(mapOf("type" to "event", "event_id" to "78", "category" to "financial", "title" to "Счёт", "body" to ""))
        push(calls.incomingPush(ringingCall()))
        assertEquals(shown, notifications.size())
    }
}
