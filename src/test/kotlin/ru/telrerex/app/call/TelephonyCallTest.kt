/*
 * Drives a started TelephonyController through whole calls: push, INVITE from SipRegistrar,
 * answer, mute, door opening, hang-up, decline, endings on the server's side and the ringing
 * timeout. Each test checks the controller's phase, the server's record of the call and how often
 * onCallFinished ran. JUnit runs the fixture's @Before first, so the server, user and tokens exist
 * before startTelephony builds and starts the controller.
 */
package ru.telrerex.app.call

import android.app.NotificationManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import ru.telrerex.app.features.call.CallAudioService
import ru.telrerex.app.features.call.CallPhase
import ru.telrerex.app.features.call.TelephonyController
import standin.server.CallState
import standin.sip.ShadowAndroidBaresipEngine
import standin.sip.SipRegistrar

@RunWith(RobolectricTestRunner::class)
class TelephonyCallTest : CallFixture() {
    private var finished = 0
    private lateinit var telephony: TelephonyController
    private val phase get() = telephony.state.phase
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun startTelephony() {
        telephony = started(telephony { finished++ })
    }

    /** A test call rung through its push and then its INVITE, as the intercom rings. */
    private fun incoming(): CallState.Call {
        // The order matters: the push must have loaded the call before the INVITE arrives. The
        // phase is then awaited because it changes asynchronously.
        val call = testCall()
        deliver(call, telephony)
        waitUntil { telephony.state.call != null }
        assertTrue(SipRegistrar.invite(device()!!.sipUsername, call.id))
        waitUntil { phase == CallPhase.INCOMING }
        return call
    }

    @Test
    fun answeredCallConnectsWithItsAudioServiceMuteAndHangUp() {
        val call = testCall()
        deliver(call, telephony)
        // The push sets PREPARING at once, before the call's details come back from the server.
        assertEquals(CallPhase.PREPARING, phase)
        waitUntil { telephony.state.call != null }
        assertEquals(listOf("ул. Садовая, 5", "2", "41"), telephony.state.call!!.run { listOf(house, entrance, apartmentNumber) })
        SipRegistrar.invite(device()!!.sipUsername, call.id)
        waitUntil { phase == CallPhase.INCOMING }

        telephony.answer()
        // answer moves to CONNECTING synchronously; ACTIVE comes only once the SIP side connects.
        assertEquals(CallPhase.CONNECTING, phase)
        waitUntil { phase == CallPhase.ACTIVE }
        // MainActivity keeps the call's audio service in the foreground while the phase is CONNECTING or ACTIVE.
        CallAudioService.setActive(context, true)
        // The service is built from the start intent that setActive just issued. It must then
        // enter the foreground with notification id 2010 on the call_audio channel.
        val service = Robolectric.buildService(CallAudioService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1).get()
        assertEquals(2010, shadowOf(service).lastForegroundNotificationId)
        assertEquals("call_audio", shadowOf(service).lastForegroundNotification.channelId)

        telephony.toggleMicrophone()
        assertTrue(telephony.state.isMicrophoneMuted)
        // Muting is checked in both the controller state and the engine's shadow, so the flag has
        // to reach the SIP engine.
        assertTrue(Shadow.extract<ShadowAndroidBaresipEngine>(engine).isMicrophoneMuted)

        telephony.hangup()
        assertEquals(CallPhase.IDLE, phase)
        assertEquals(1, finished)
        CallAudioService.setActive(context, false)
        assertEquals(CallAudioService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
    }

    @Test
    fun declineTellsTheServerAndClosesTheCall() {
        val call = incoming()
        telephony.reject()
        assertEquals(CallPhase.IDLE, phase)
        assertEquals(1, finished)
        waitUntil { call.status == "DECLINED" }
    }

    @Test
    fun doorOpensDuringTheCallAndAFailureShowsItsMessage() {
        incoming()
        telephony.openDoor()
        waitUntil { !telephony.state.isOpeningDoor }
        assertTrue(telephony.state.doorOpened)
        assertEquals(1, intercom.opened)

        // Taking the intercom offline makes the second open fail, which must leave doorOpened
        // false and set the error text.
        intercom.online = false
        telephony.openDoor()
        waitUntil { !telephony.state.isOpeningDoor }
        assertFalse(telephony.state.doorOpened)
        assertEquals("Не удалось открыть дверь", telephony.state.error)
    }

    @Test
    fun callEndedPushClosesTheRingingAndTheCall() {
        val call = incoming()
        assertNotNull(notifications.getNotification("incoming_call_${call.id}", 1001))
        // An ended push closes the call at once and must also cancel the ringing notification
        // under the same tag and id.
        deliver(call, telephony, calls.endedPush(call))
        assertEquals(CallPhase.IDLE, phase)
        assertEquals(1, finished)
        assertNull(notifications.getNotification("incoming_call_${call.id}", 1001))
    }

    @Test
    fun aCallTheServerHasEndedIsNotPrepared() {
        val call = testCall()
        // The call is marked CANCELED before its push arrives, so the controller goes from
        // PREPARING back to IDLE without ever reaching INCOMING.
        call.status = "CANCELED"
        deliver(call, telephony)
        assertEquals(CallPhase.PREPARING, phase)
        waitUntil { phase == CallPhase.IDLE }
        assertEquals(1, finished)
    }

    @Test
    fun anIntercomThatNeverCallsIsGivenUpAfter50Seconds() {
        deliver(testCall(), telephony)
        waitUntil { telephony.state.call != null }
        // After 49 seconds of main-looper time the phase is still PREPARING, and one more second
        // ends it. So the give-up fires after 49 seconds and by 50 seconds on the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49))
        assertEquals(CallPhase.PREPARING, phase)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(CallPhase.IDLE, phase)
        assertEquals("Домофон не подключился", telephony.registrationError)
    }
}
