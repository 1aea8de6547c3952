/*
 * Exercises the add action of DoorWidgetsScreen in both host modes. While the widget manager does
 * not support pinning, tapping a door only shows the hint to drag the widget by hand. Once the
 * shadow reports support, the same tap creates a widget of DoorWidgetProvider; the test waits for
 * that widget to be bound to the door and then checks its drawn name.
 */
package ru.telrerex.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import ru.telrerex.app.R
import ru.telrerex.app.features.home.AndroidDoorWidgets
import ru.telrerex.app.features.home.DoorWidgetsScreen
import ru.telrerex.app.features.home.widgets.DoorWidgetProvider

class DoorWidgetPinTest : DoorWidgetFixture() {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun addingADoorPinsAWidgetBoundToItOrSaysHowToAddItByHand() {
        AndroidDoorWidgets.update(listOf(door))
        val controller = homeController()
        compose.setContent { DoorWidgetsScreen(controller) {} }
        compose.onNodeWithText("Подъезд 1").performClick()
        // A substring match, because the hint is only part of a longer text.
        compose.onNodeWithText("перетащите виджет", substring = true).assertExists()

        widgets.setRequestPinAppWidgetSupported(true)
        compose.onNodeWithText("Подъезд 1").performClick()
        // single() fails unless pinning created exactly one widget; this test never calls
        // placeWidget.
        val widgetId = AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, DoorWidgetProvider::class.java)).single()
        // The binding lands after the click returns, so it is awaited on the main looper rather
        // than asserted at once.
        awaitMain { AndroidDoorWidgets.state.selection(widgetId) == door }
        assertEquals("Подъезд 1", text(widgetId, R.id.door_widget_name))
    }
}
