/*
 * Drives MyAddressesScreen for the fixture owner through three flows. First, adding an address: a
 * catalog search, an entrance and an apartment number file a connection request. Second, the
 * residency is renamed, the news category is switched off, and the address is made primary. Third,
 * the owner removes another resident and cancels a pending invite. Each action is checked in the
 * controller's state and in the server's records once awaitMain has let the requests finish.
 */
package ru.telrerex.app.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasAnySibling
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.telrerex.app.features.home.MyAddressesScreen
import ru.telrerex.app.ui.theme.IntercomTheme
import standin.server.HomeState

class MyAddressesTest : HomeFixture() {
    private fun showAddresses() {
        loadHome()
        // The navigation callbacks do nothing, and each showing gets a fresh SnackbarHostState.
        compose.setContent { IntercomTheme { MyAddressesScreen(controller, {}, {}, SnackbarHostState()) } }
    }

    /** The last button of the open dialog: its confirm button. */
    private fun dialogConfirm(): SemanticsNodeInteraction = compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).onLast()

    @Test
    fun anAddressIsAddedThroughTheCatalogAndShownInMyAddresses() {
        val garden = home.addHouse("ул. Садовая, 10")
        home.addEntrance(garden, "1")
        val second = home.addEntrance(garden, "2", 41, 80)
        showAddresses()
        compose.onNodeWithText("Добавить адрес").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("садовая")
        // The search runs only after compose's clock moves on, so 400 ms is advanced before
        // waiting for the catalog.
        compose.mainClock.advanceTimeBy(400)
        // Only one of the server's houses matches "садовая".
        awaitMain { controller.portal.addressCatalog.size == 1 }
        compose.onNodeWithText("ул. Садовая, 10").performClick()
        compose.onNodeWithText("Подъезд 2").performClick()
        // The first text field is the apartment number.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("57")
        compose.onNodeWithText("Отправить заявку").performClick()
        awaitMain { controller.portal.requests.isNotEmpty() }
        // Scrolling to the row fails if the pending request is not shown.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Квартира 57 · Заявка на рассмотрении"))
        val request = home.requests.single()
        // The request records the chosen house and its second entrance.
        assertEquals(listOf(garden.id, second.id), listOf(request.houseId, request.entranceId))
    }

    @Test
    fun anAddressIsRenamedItsNotificationsSetAndMadePrimary() {
        showAddresses()
        compose.onNodeWithContentDescription("Действия с адресом").performClick()
        compose.onNodeWithText("Переименовать").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Дом")
        dialogConfirm().performClick()
        // The controller's object and the server's residency must both carry the new name.
        awaitMain { controller.portal.objects.single().name == "Дом" }
        assertEquals("Дом", residency.name)
        compose.onNodeWithText("Дом").assertExists()

        compose.onNodeWithContentDescription("Действия с адресом").performClick()
        compose.onNodeWithText("Настроить уведомления").performClick()
        // One switch per category, in key order.
        compose.onAllNodes(isToggleable())[HomeState.CATEGORIES.sorted().indexOf("news")].performClick()
        dialogConfirm().performClick()
        awaitMain { controller.portal.objects.single().categories["news"] == false }
        assertFalse(residency.categories.getValue("news"))
        // Only news changed; the other categories keep their values.
        assertTrue(residency.categories.getValue("missed_calls"))

        compose.onNodeWithContentDescription("Действия с адресом").performClick()
        compose.onNodeWithText("Переименовать").performClick()
        // The make-primary action sits in the same dialog as renaming.
        compose.onNodeWithText("Сделать основным адресом").performClick()
        awaitMain { controller.portal.objects.single().primary }
        assertTrue(residency.primary)
    }

    @Test
    fun anOwnerRemovesAResidentAndCancelsAnInvite() {
        val neighbour = state.userByPhone("+79005556677").apply { firstName = "Пётр"; lastName = "Иванов" }
        val resident = home.addResident(neighbour, apartment, role = "RESIDENT")
        val invite = HomeState.Invite(state.nextId(), apartment.id, "+79007778899", "TENANT", user.id).also { home.invites += it }
        showAddresses()
        compose.onNodeWithText("Пётр Иванов").assertExists()
        // Buttons of the card, in order: address actions, invite, remove the resident, cancel the invite.
        val buttons = compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Пётр Иванов")))
        // Index 2 per the order above: remove the resident.
        buttons[2].performClick()
        compose.onNodeWithText("Удалить из квартиры?").assertExists()
        compose.onNodeWithText("Удалить").performClick()
        // Waits for the server to drop the resident and for the locations reload, so the screen
        // reflects the removal.
        awaitMain { home.residencies.none { it === resident } && !controller.isLocationsLoading }
        compose.onAllNodesWithText("Пётр Иванов").assertCountEquals(0)

        // Among the invite row's buttons, the last one cancels the invite.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("+7 (900) 777-88-99"))).onLast().performClick()
        compose.onNodeWithText("Отменить приглашение?").assertExists()
        // The dialog has a dismiss button too, so dialogConfirm, being last, is the confirm.
        compose.onNodeWithText("Отмена").assertExists()
        dialogConfirm().performClick()
        // A cancelled invite stays on the server with status CANCELLED but leaves the screen.
        awaitMain { invite.status == "CANCELLED" && !controller.isLocationsLoading }
        compose.onAllNodesWithText("+7 (900) 777-88-99").assertCountEquals(0)
    }
}
