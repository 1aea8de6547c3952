/*
 * Drives the launched app through its start paths. The compose rule attaches to whatever activity
 * LaunchedAppTest launches. The paths covered are signed-in Home with SIP registration, sign-in
 * and sign-out, the blocking update prompt, an incoming-call intent, a refused SIP registration
 * and re-sent push tokens. Each check reads the screen's texts together with the server's device
 * and SIP state. await gives the app run time between reads.
 */
package ru.telrerex.app.start

import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.russhwolf.settings.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.telrerex.app.MainActivity
import ru.telrerex.app.core.InstallationId
import standin.StartApp
import standin.StartApp.Companion.runFor
import standin.StartApp.Companion.screenTexts
import standin.sip.SipRegistrar

class MainActivityTest : LaunchedAppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Each poll first runs the app for 50 ms, then tests the condition; waitUntil fails the test
     * after 10 s.
     */
    private fun await(condition: () -> Boolean) = compose.waitUntil(10_000) { runFor(50); condition() }

    private fun shows(text: String) = text in screenTexts(compose)

    @Test
    fun signedInStartShowsHomeWithItsTabsAndRegistersSip() {
        launch(signedIn = true)
        await { shows("Профиль") }
        assertTrue(listOf("Домофоны", "Камеры", "Профиль", "Подъезд 1").all(::shows))
        // A device not yet known to the server gives null, which is not true, so polling goes on
        // until this installation's SIP username is registered.
        await { device()?.let { SipRegistrar.isRegistered(it.sipUsername) } == true }
    }

    @Test
    fun signsInThroughTheScreenAndOutFromTheProfile() {
        launch(signedIn = false)
        assertTrue(shows("Номер телефона"))
        // The lambda supplies the code the server's auth state issued for the phone, which is then
        // entered on the sign-in screen.
        StartApp.signIn(compose, StartApp.DEMO_PHONE) { state.auth.codeFor(StartApp.DEMO_PHONE) }
        // Sign-in counts as done only when Home shows and the server marks this installation's
        // device active; sign-out below must turn it inactive again.
        await { shows("Профиль") && device()?.active == true }

        compose.onNodeWithText("Профиль").performClick()
        await { shows("Редактировать") }
        compose.onNodeWithText("Редактировать").performClick()
        // Gives the edit screen 500 ms of run time before its scrollable container is searched for
        // the sign-out button.
        runFor(500)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Выйти из аккаунта"))
        compose.onNodeWithText("Выйти из аккаунта").performClick()
        await { shows("Номер телефона") && device()?.active == false }
    }

    @Test
    fun outdatedVersionShowsTheBlockingUpdatePrompt() {
        // The test expects the app's own version to be below 1.2.0, so the start must stop on the
        // update prompt.
        state.auth.minimumVersion = "1.2.0"
        launch(signedIn = false)
        await { shows("Обновите приложение") }
        compose.onNodeWithText("Обновить").performClick()
        // Robolectric records the started activity instead of opening it, so the update button's
        // ACTION_VIEW intent and its URL can be compared with the server's.
        val opened = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(state.auth.updateUrl, opened.dataString)
    }

    @Test
    fun incomingCallIntentShowsTheCallScreenAndBackMovesTheTaskBack() {
        // Registering this installation before launch gives the ring a device to call; ring's
        // result is forced non-null.
        state.calls.register(user, InstallationId(Settings()).value, "ANDROID", null, false)
        val call = state.calls.ring(user, state.home.intercoms.first())!!
        val scenario = launch(
            signedIn = true,
            Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
                .setAction("ru.telrerex.app.action.INCOMING_CALL")
                .putExtra("incoming_call_id", call.id)
                .putExtra("incoming_call_action", "answer")
                .putExtra("opened_from_background", false),
        )
        await { shows("Входящий вызов") && device()?.let { SipRegistrar.isRegistered(it.sipUsername) } == true }
        // The call screen must replace Home, so the Profile tab is absent.
        assertFalse(shows("Профиль"))
        // The SIP invite for this call must reach the registered account before the screen can
        // move to the talking state.
        assertTrue(SipRegistrar.invite(device()!!.sipUsername, call.id))
        await { shows("Разговор") }
        scenario.onActivity { activity ->
            activity.onBackPressedDispatcher.onBackPressed()
            // Back on the call screen must only send the task to the background, keeping the
            // activity alive.
            assertTrue(shadowOf(activity).isTaskMovedToBack)
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun refusedSipRegistrationShowsTheBannerUntilItClearsItself() {
        val device = state.calls.register(user, InstallationId(Settings()).value, "ANDROID", null, false)
        // With its SIP account removed, the device is refused at registration, and the app shows a
        // "403 Forbidden" banner.
        SipRegistrar.removeAccount(device.sipUsername)
        launch(signedIn = true)
        await { shows("403 Forbidden") }
        // The banner must be gone after 5.5 s of compose time plus 100 ms of app run time.
        compose.mainClock.advanceTimeBy(5_500)
        runFor(100)
        assertFalse(shows("403 Forbidden"))
    }

    @Test
    fun resumeAndPermissionAnswersSendThePushTokenAgain() {
        val scenario = launch(signedIn = true)
        await { device()?.pushToken != null }
        // Clearing the token on the server makes the next await prove that a fresh send happened.
        device()!!.pushToken = null
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        await { device()?.pushToken != null }
        device()!!.pushToken = null
        // A permission answer with request code 1001 and one granted result must also trigger a
        // new send.
        scenario.onActivity { it.onRequestPermissionsResult(1001, arrayOf(), intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        await { device()?.pushToken != null }
    }
}
