/*
 * Drives the event history through HomeScreen. The first page shows 20 of 25 events, a load-more
 * button fetches the rest, and opening an event marks it viewed. A second test passes an event id
 * as eventSignal and checks which screen opens: the event's kind decides first, and its category
 * only otherwise.
 */
package ru.telrerex.app.home

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.telrerex.app.features.home.HomeScreen
import ru.telrerex.app.ui.theme.IntercomTheme

class HistoryTest : HomeFixture() {
    @Test
    fun historyPagesOlderEventsAndAnEventOpensItsScreen() {
        // 25 events leave 5 for a second page after the first 20.
        val events = (0 until 25).map { home.addEvent(user, "door_open", "system", "Событие $it", objectId = residency.id, intercomId = door.id) }
        compose.setContent { IntercomTheme { HomeScreen(controller) } }
        awaitMain { controller.portal.initialized && !controller.portal.historyLoading }
        compose.onNodeWithContentDescription("История событий").performClick()
        awaitMain { !controller.portal.historyLoading }
        assertEquals(20, controller.portal.events.items.size)
        // The unread count covers all 25 events, not only the loaded page.
        assertEquals(25, controller.portal.events.unread)

        // The last item of the list is the button that loads the next page.
        compose.onNode(hasScrollAction()).performScrollToIndex(20)
        // Once scrolled to index 20, the load-more button is the last clickable node composed.
        compose.onAllNodes(hasClickAction()).onLast().performClick()
        awaitMain { controller.portal.events.items.size == 25 }
        // Events arrive newest first, so the ids are the creation order reversed, and the second
        // page appends with no repeats.
        assertEquals(events.reversed().map { it.id }, controller.portal.events.items.map { it.id })

        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Событие 0"))
        compose.onNodeWithText("Событие 0").performClick()
        awaitMain { controller.portal.selectedEvent != null }
        compose.onNodeWithText("Смотреть видео").assertExists()
        // Opening an event's screen marks it viewed on the server.
        assertTrue(events[0].viewed)
    }

    @Test
    fun anEventRoutesByKindThenCategory() {
        val reply = home.addEvent(user, "support_reply", "financial", "Ответ поддержки")
        val request = home.addEvent(user, "connection_request", "system", "Заявка одобрена")
        val invoice = home.addEvent(user, "invoice", "financial", "Новый счёт")
        // Holding the signal in compose state means each new value recomposes HomeScreen with a
        // different eventSignal.
        val signal = mutableStateOf<Long?>(null)
        compose.setContent { IntercomTheme { HomeScreen(controller, eventSignal = signal.value) } }
        awaitMain { controller.portal.initialized }
        // A support_reply in the financial category must open Help, not payments, which shows that
        // kind outranks category.
        for ((event, title) in listOf(reply to "Помощь", request to "Мои адреса", invoice to "Оплата услуг")) {
            signal.value = event.id
            compose.waitForIdle()
            awaitMain { controller.portal.selectedEvent?.id == event.id }
            // A title can match more than one node, so the last match is checked.
            compose.onAllNodesWithText(title).onLast().assertExists()
        }
    }
}
