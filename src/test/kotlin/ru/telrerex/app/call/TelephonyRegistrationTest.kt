/*
 * Checks that telephony start() registers a device record and then a SIP account, and that a
 * refused registration exposes the registrar's status line. It also checks that the push token
 * reaches the device record both at start and from the queued unique work. Two stop variants are
 * compared: a logout deactivates the device, while stopping after account deletion keeps it
 * active. Every step is asynchronous, so each test polls device() and SipRegistrar with waitUntil
 * before asserting.
 */
package ru.telrerex.app.call

import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.sip.SipRegistrar

@RunWith(RobolectricTestRunner::class)
class TelephonyRegistrationTest : CallFixture() {
    /**
     * A getter, so it is read again on every use; the comparisons after logout and after account
     * deletion depend on seeing the replaced token.
     */
    private val fcmToken get() = FirebaseMessaging.getInstance().token.result

    @Test
    fun signInRegistersTheDeviceThenSip() {
        val telephony = telephony()
        telephony.start()
        // device() stays null until the device record exists, and only then can its sipUsername be
        // looked up in the registrar, so the wait covers both steps in order.
        waitUntil { device()?.let { SipRegistrar.isRegistered(it.sipUsername) } == true }
        assertEquals("ANDROID", device()!!.platform)
        assertNull(telephony.registrationError)
    }

    @Test
    fun refusedSipRegistrationShowsItsMessage() {
        val telephony = telephony()
        telephony.start()
        waitUntil { device()?.let { SipRegistrar.isRegistered(it.sipUsername) } == true }
        // Removing the account makes the next registration fail; stop and start force registration
        // to run again against it.
        SipRegistrar.removeAccount(device()!!.sipUsername)
        telephony.stop()
        telephony.start()
        waitUntil { telephony.registrationError != null }
        assertEquals("403 Forbidden", telephony.registrationError)
    }

    @Test
    fun pushTokenReachesDevicesRegisterFromRefreshAndWorker() {
        telephony().start()
        waitUntil { device()?.pushToken != null }
        assertEquals(fcmToken, device()!!.pushToken)
        // start() also enqueues unique work under this name, and single() asserts there is exactly
        // one entry.
        val queued = WorkManager.getInstance(context).getWorkInfosForUniqueWork("periskop-push-registration").get()
        assertEquals(WorkInfo.State.ENQUEUED, queued.single().state)

        // Clearing the token means only the worker's run can set it again, so the assertion below
        // proves the worker path on its own.
        device()!!.pushToken = null
        assertEquals(ListenableWorker.Result.success(), runPushRegistration())
        assertEquals(fcmToken, device()!!.pushToken)
    }

    @Test
    fun notificationsOffSendAnEmptyToken() {
        // A Robolectric shadow turns the app's notifications off.
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        telephony().start()
        waitUntil { device()?.pushToken != null }
        // With notifications off, the token sent is an empty string rather than null, which is why
        // the wait above still ends.
        assertEquals("", device()!!.pushToken)

        device()!!.pushToken = null
        assertEquals(ListenableWorker.Result.success(), runPushRegistration())
        assertEquals("", device()!!.pushToken)
    }

    @Test
    fun logoutUnregistersTheDeviceAndDeletesThePushToken() {
        val telephony = telephony()
        telephony.start()
        waitUntil { device()?.pushToken != null }
        val token = fcmToken
        var stopped = false
        // The access token is read before the block runs because arguments are evaluated first, so
        // clearing storage inside the block cannot remove it from the unregister call.
        telephony.stop(unregister = true, accessToken = storage.accessToken) {
            stopped = true
            storage.clear()
        }
        assertTrue(stopped)
        // Unregistering marks the device inactive on the server, and deleting the token makes the
        // next token differ from the saved one.
        waitUntil { device()!!.active == false && fcmToken != token }
        val queued = WorkManager.getInstance(context).getWorkInfosForUniqueWork("periskop-push-registration").get()
        assertEquals(WorkInfo.State.CANCELLED, queued.single().state)
    }

    @Test
    fun afterAccountDeletionOnlyThePushTokenGoes() {
        val telephony = telephony()
        telephony.start()
        waitUntil { device()?.pushToken != null }
        val token = fcmToken
        // Stopping after account deletion makes no unregister call: only the token is replaced,
        // and the device stays active.
        telephony.stopAfterAccountDeletion { storage.clear() }
        waitUntil { fcmToken != token }
        assertTrue(device()!!.active)
    }
}
