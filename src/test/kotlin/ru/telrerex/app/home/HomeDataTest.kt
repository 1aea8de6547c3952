/*
 * Checks what HomeController loads for the fixture owner, who also rents an apartment in a second
 * house and has a pending invite to a third. It checks how DoorsScreen and CamerasScreen list that
 * data by house. It checks that an empty account shows the empty state with an address prompt that
 * each user sees only once. Finally, it checks how groupHouseEquipment keys, names, orders and
 * removes duplicates from equipment.
 */
package ru.telrerex.app.home

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import ru.telrerex.app.features.home.CameraDto
import ru.telrerex.app.features.home.HomeScreen
import ru.telrerex.app.features.home.IntercomDto
import ru.telrerex.app.features.home.LocationDto
import ru.telrerex.app.features.home.ObjectDto
import ru.telrerex.app.features.home.groupHouseEquipment
import org.junit.Test
import ru.telrerex.app.features.home.CamerasScreen
import ru.telrerex.app.features.home.DoorsScreen
import ru.telrerex.app.ui.theme.IntercomTheme
import standin.server.HomeState

class HomeDataTest : HomeFixture() {
    @Test
    fun homeDataLoadsAndTheTabsListDoorsAndCamerasByHouse() {
        // A second house where the user is a tenant, with a camera but no intercom.
        val other = home.addHouse("пр. Мира, 7")
        home.addResident(user, home.addApartment(home.addEntrance(other, "3"), "5"), role = "TENANT")
        home.addCamera(other, "Парковка")
        // An apartment in a third house the user does not live in, with an invite sent to her
        // phone.
        val invite = home.addEntrance(home.addHouse("ул. Лесная, 2"), "1").let { home.addApartment(it, "9") }
        home.invites += HomeState.Invite(state.nextId(), invite.id, user.phone, "RESIDENT", state.nextId())
        home.addEvent(user, "door_open", "system", "Дверь открыта", objectId = residency.id, intercomId = door.id)
        loadHome()
        assertEquals("Анна", controller.user?.firstName)
        assertEquals(listOf("ул. Ленина, 1", "пр. Мира, 7"), controller.portal.objects.map { it.address })
        // Only the fixture door, because the second house has no intercom.
        assertEquals(listOf(door.id), controller.intercoms.map { it.id })
        assertEquals(2, controller.cameras.size)
        // Locations are the two houses she lives in; the invited house is not among them.
        assertEquals(2, controller.locations.size)
        assertEquals(listOf(invite.id), controller.incomingInvites.map { it.apartment.id })
        assertEquals(1, controller.portal.events.items.size)

        // A state switch swaps which screen is composed without setting content again.
        val tab = mutableStateOf(0)
        compose.setContent { IntercomTheme { if (tab.value == 0) DoorsScreen(controller, {}) else CamerasScreen(controller) {} } }
        compose.onNodeWithText("Подъезд 1").assertExists()
        // The doors list shows only houses that have intercoms, so the second address is absent.
        compose.onAllNodesWithText("пр. Мира, 7").assertCountEquals(0)
        tab.value = 1
        compose.onNodeWithText("ул. Ленина, 1").assertExists()
        compose.onNodeWithText("пр. Мира, 7").assertExists()
        compose.onNodeWithText("Парковка").assertExists()
    }

    @Test
    fun anEmptyAccountShowsTheEmptyStateAndTheAddressPromptOncePerUser() {
        // Removing all residencies leaves the user with no objects, which triggers the empty state
        // and the prompt.
        home.residencies.clear()
        compose.setContent { IntercomTheme { HomeScreen(controller) } }
        awaitMain { controller.portal.initialized && !controller.isIntercomsLoading }
        compose.onNodeWithText("Нет доступных объектов").assertExists()
        compose.onNodeWithText("Отправить заявку").assertExists()
        // The dialog's buttons come last: dismiss, then send.
        val buttons = compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))
        // The second-to-last clickable node in the dialog is its dismiss button.
        buttons[buttons.fetchSemanticsNodes().size - 2].performClick()
        // Dismissing is recorded against the user's id.
        assertTrue(preferences.hasSeenAddressPrompt(user.id))
        compose.onAllNodes(isDialog()).assertCountEquals(0)

        // Resetting and loading again acts like a fresh session; the prompt stays hidden because
        // the preference outlives the reset.
        controller.reset()
        controller.loadProfile()
        awaitMain { controller.portal.initialized }
        compose.onAllNodes(isDialog()).assertCountEquals(0)
    }

    @Test
    fun equipmentIsGroupedByItsObjectsHouseThenByAddress() {
        // Camera 5 and intercom 7 are listed by id in object 1, so they join house-10 under the
        // object's name "Дом", even though camera 5's address is "elsewhere". Camera 6 has address
        // B, which matches location 20, giving house-20. The second camera 6 is dropped as a
        // duplicate. Camera 8 and intercom 9 at address C match no location or object, so they get
        // address-C.
        val groups = groupHouseEquipment(
            locations = listOf(LocationDto(20, "B")),
            objects = listOf(ObjectDto(1, 10, 1, "Дом", "A", "1", cameraIds = listOf(5), intercomIds = listOf(7))),
            cameras = listOf(CameraDto(5, "c5", "elsewhere"), CameraDto(6, "c6", "B"), CameraDto(6, "c6 again", "B"), CameraDto(8, "c8", "C")),
            intercoms = listOf(IntercomDto(7, "e7", "A"), IntercomDto(9, "e9", "C")),
        )
        assertEquals(listOf("house-20", "house-10", "address-C"), groups.map { it.key })
        assertEquals(listOf("B", "Дом", "C"), groups.map { it.name })
        assertEquals(listOf(listOf(6L), listOf(5L), listOf(8L)), groups.map { g -> g.cameras.map { it.id } })
        assertEquals(listOf(emptyList(), listOf(7L), listOf(9L)), groups.map { g -> g.intercoms.map { it.id } })
    }
}
