/*
 * Checks that HomeScreen publishes to the widgets only the doors with service access and redraws
 * bound widgets with the current name. Logging out then clears the published list and turns the
 * widget's button into the log-in prompt.
 */
package ru.telrerex.app.widget

import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import ru.telrerex.app.R
import ru.telrerex.app.features.home.AndroidDoorWidgets
import ru.telrerex.app.features.home.HomeScreen

class DoorWidgetPublishTest : DoorWidgetFixture() {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun homePublishesTheDoorsWithServiceAccessAndRedrawsWidgetsSigningOutAsksToLogIn() {
        // A second intercom without service access, which must stay out of the published doors.
        state.home.addIntercom(house, entrance, "Калитка").hasServiceAccess = false
        // A stale name is published first, so seeing Подъезд 1 later proves that HomeScreen
        // republished the doors and the widget was redrawn.
        AndroidDoorWidgets.update(listOf(door.copy(name = "Старое имя")))
        val widgetId = placeWidget().also { AndroidDoorWidgets.state.bind(it, door) }
        val controller = homeController()
        compose.setContent { HomeScreen(controller) }
        // The main looper resumes the controller's loads; the compose clock runs HomeScreen's publishing effect.
        awaitMain { compose.waitForIdle(); text(widgetId, R.id.door_widget_name) == "Подъезд 1" }
        assertEquals(listOf(door), AndroidDoorWidgets.state.doors)

        controller.logout()
        // Checked right after logout, with no waiting, so the clearing happens synchronously
        // within logout.
        assertEquals(emptyList<Any>(), AndroidDoorWidgets.state.doors)
        assertEquals(string(R.string.door_widget_login), button(widgetId))
    }
}
