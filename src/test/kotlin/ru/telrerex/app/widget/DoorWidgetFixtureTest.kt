package ru.telrerex.app.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import ru.telrerex.app.R
import ru.telrerex.app.core.StandInAppTest
import ru.telrerex.app.features.home.AndroidDoorWidgets
import ru.telrerex.app.features.home.DoorWidgetDoor
import ru.telrerex.app.features.home.widgets.DoorWidgetProvider
import standin.server.HomeState

/** Base of the widget tests: a signed-in resident of a house with one intercom, and the widget host. */
abstract class DoorWidgetFixture : StandInAppTest() {
    protected val app = ApplicationProvider.getApplicationContext<Application>()
    protected val widgets by lazy { shadowOf(AppWidgetManager.getInstance(app)) }
    protected lateinit var intercom: HomeState.Intercom
    protected lateinit var door: DoorWidgetDoor

    @Before
    fun signInResident() {
        val house = state.home.addHouse("ул. Ленина, 1")
        val entrance = state.home.addEntrance(house, "1")
        val user = state.userByPhone("9001234567")
        state.home.addResident(user, state.home.addApartment(entrance, "5"))
        intercom = state.home.addIntercom(house, entrance, "Подъезд 1")
        door = DoorWidgetDoor(intercom.id, "Подъезд 1", "ул. Ленина, 1")
        val (access, refresh) = state.issueTokens(user)
        tokens.saveTokens(access, refresh)
        AndroidDoorWidgets.initialize(app)
    }

    /** A widget the launcher placed for DoorWidgetProvider (drawn by its first update). */
    protected fun placeWidget(): Int =
        widgets.createWidget(DoorWidgetProvider::class.java, R.layout.door_widget).also {
            widgets.putWidgetInfo(it, AppWidgetProviderInfo().apply { provider = ComponentName(app, DoorWidgetProvider::class.java) })
        }

    protected fun text(widgetId: Int, id: Int): String =
        widgets.getViewFor(widgetId).findViewById<TextView>(id).text.toString()

    protected fun button(widgetId: Int) = text(widgetId, R.id.door_widget_open)

    protected fun string(id: Int) = app.getString(id)
}
