/*
 * Drives DoorWidgetConfigurationActivity as a launcher would: it is launched for a result with the
 * widget id in EXTRA_APPWIDGET_ID, after the fixture has published the resident's door and placed
 * a widget. Picking a door must bind it, redraw the widget with its name and open button, and
 * return RESULT_OK carrying the same id. Backing out, or configuring an id that was never placed,
 * must return RESULT_CANCELED and leave no binding.
 */
package ru.telrerex.app.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import ru.telrerex.app.R
import ru.telrerex.app.features.home.AndroidDoorWidgets
import ru.telrerex.app.features.home.widgets.DoorWidgetConfigurationActivity

class DoorWidgetConfigureTest : DoorWidgetFixture() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Launching for a result makes scenario.result return what the activity set when it finished.
     */
    private fun configure(widgetId: Int) = ActivityScenario.launchActivityForResult<DoorWidgetConfigurationActivity>(
        Intent(app, DoorWidgetConfigurationActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
    )

    @Test
    fun bindingAListedDoorDrawsTheWidgetAndReturnsOk() {
        // The door is published first, because only a stored door can be bound to a widget.
        AndroidDoorWidgets.update(listOf(door))
        val widgetId = placeWidget()
        val scenario = configure(widgetId)
        compose.onNodeWithText("Подъезд 1").performClick()
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(widgetId, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // Read from the widget's drawn views, which proves the widget was redrawn and not only
        // bound.
        assertEquals("Подъезд 1", text(widgetId, R.id.door_widget_name))
        assertEquals(string(R.string.door_widget_open), button(widgetId))
    }

    @Test
    fun cancellingOrAnotherAppsWidgetReturnsCanceled() {
        AndroidDoorWidgets.update(listOf(door))
        val widgetId = placeWidget()
        val scenario = configure(widgetId)
        compose.onNodeWithContentDescription("Назад").performClick()
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        // Backing out must leave no binding behind for the widget.
        assertEquals(null, AndroidDoorWidgets.state.selection(widgetId))
        // Id widgetId + 100 was never created, so configuring it is refused outright.
        assertEquals(Activity.RESULT_CANCELED, configure(widgetId + 100).result.resultCode)
    }
}
