/*
 * Renders CallScreen over a real TelephonyController and checks two things: that the incoming and
 * active screens show the call's address, and that their buttons drive the controller. The call is
 * brought to INCOMING through push and INVITE before anything is composed.
 */
package ru.telrerex.app.call

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telrerex.app.core.AppConfig
import ru.telrerex.app.core.network.createPlatformHttpClient
import ru.telrerex.app.features.call.CallPhase
import ru.telrerex.app.features.call.CallScreen
import ru.telrerex.app.features.home.WhepClient
import standin.sip.SipRegistrar

@RunWith(RobolectricTestRunner::class)
class CallScreenTest : CallFixture() {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Picks a clickable node by its position in tree order, so reordering or adding buttons on the
     * call screen changes which button each index hits.
     */
    private fun clickButton(index: Int) = compose.onAllNodes(hasClickAction())[index].performClick()

    @Test
    fun showsTheIncomingThenTheActiveCallAndItsButtonsDriveTheController() {
        val telephony = started(telephony())
        val call = testCall()
        deliver(call, telephony)
        waitUntil { telephony.state.call != null }
        // The INVITE is sent only after the pushed call's details have loaded, the same order the
        // fixture's deliver-then-ring helpers follow.
        SipRegistrar.invite(device()!!.sipUsername, call.id)
        waitUntil { telephony.state.phase == CallPhase.INCOMING }
        compose.setContent { CallScreen(telephony, storage.accessToken, WhepClient(createPlatformHttpClient(storage, AppConfig.BASE_URL))) }
        listOf("Входящий вызов", "ул. Садовая, 5", "Подъезд 2 · квартира 41", "Открыть дверь").forEach { compose.onNodeWithText(it).assertExists() }

        clickButton(2) // door, decline, answer
        waitUntil { telephony.state.phase == CallPhase.ACTIVE }
        compose.onNodeWithText("Разговор").assertExists()
        compose.onNodeWithContentDescription("Выключить микрофон").performClick()
        compose.onNodeWithContentDescription("Включить микрофон").assertExists()
        assertTrue(telephony.state.isMicrophoneMuted)
        compose.onNodeWithText("Открыть дверь").performClick()
        waitUntil { compose.onAllNodesWithText("Дверь открыта").fetchSemanticsNodes().isNotEmpty() }

        clickButton(2) // door, microphone, hang up
        // This is checked without waiting, so hanging up must reach IDLE within the click itself.
        assertEquals(CallPhase.IDLE, telephony.state.phase)
    }
}
