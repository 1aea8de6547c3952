/*
 * Drives the home screen against the fixture's controller and server state. The first test opens a
 * door from its card, then takes the door offline and opens it again. The second checks that a
 * test account's test call reaches the server's call log. The third checks intercomObjectId
 * directly. showDoors must run before any click, because it sets the content and waits until the
 * intercoms have loaded and the user is known.
 */
package ru.telrerex.app.home

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.telrerex.app.features.home.HomeScreen
import ru.telrerex.app.features.home.ObjectDto
import ru.telrerex.app.features.home.intercomObjectId
import ru.telrerex.app.ui.theme.IntercomTheme

class OpenDoorTest : HomeFixture() {
    private fun showDoors() {
        compose.setContent { IntercomTheme { HomeScreen(controller) } }
        // Waits for both conditions so the door cards exist before any test looks for them or
        // clicks.
        awaitMain { !controller.isIntercomsLoading && controller.user != null }
    }

    /** Opens the door from its card; the snackbar shows [message]. */
    private fun openAndSee(message: String) {
        // onNodeWithText fails unless exactly one node matches, so the screen must show a single
        // open button.
        compose.onNodeWithText("Открыть").performClick()
        awaitMain { compose.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theDoorOpensFromItsCardAndARefusedOpenSaysSo() {
        showDoors()
        openAndSee("Дверь открыта!")
        assertEquals(1, door.opened)
        door.online = false
        openAndSee("Не удалось открыть дверь")
        // The refused attempt leaves the count at 1, so an offline door is not counted as opened.
        assertEquals(1, door.opened)
        // Only test accounts get the test call button.
        compose.onAllNodesWithContentDescription("Тестовый звонок").assertCountEquals(0)
    }

    @Test
    fun aTestAccountStartsATestCall() {
        user.isTestAccount = true
        // Registers a device for the user before the screen is shown. The assertion below expects
        // the test call to target exactly this door.
        state.calls.register(user, "installation-1", "ANDROID", "push-token", true)
        showDoors()
        compose.onNodeWithContentDescription("Тестовый звонок").performClick()
        awaitMain { compose.onAllNodesWithText("Тестовый звонок запущен").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf(door.id), state.calls.calls.map { it.intercomId })
    }

    @Test
    fun theDoorIsOpenedForTheSelectedThenPrimaryThenFirstObject() {
        fun obj(id: Long, primary: Boolean = false) = ObjectDto(id, 1, 1, "", "", "", primary = primary, intercomIds = listOf(7))
        val objects = listOf(obj(1), obj(2, primary = true), obj(3), ObjectDto(4, 1, 1, "", "", ""))
        // Object 3 is selected and lists intercom 7, so it wins. With object 4 selected, which
        // lists no intercoms, the primary object 2 is used. With no primary and no selection, the
        // first object, 1, is used. Intercom 8 appears in no object's list, so it gives null.
        assertEquals(3L, intercomObjectId(objects, 3, 7))
        assertEquals(2L, intercomObjectId(objects, 4, 7))
        assertEquals(1L, intercomObjectId(objects.filterNot { it.primary }, null, 7))
        assertNull(intercomObjectId(objects, 1, 8))
    }
}
