package ru.telrerex.app.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import coil3.ImageLoader
import com.russhwolf.settings.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import ru.telrerex.app.R
import ru.telrerex.app.core.AppPreferences
import ru.telrerex.app.core.StandInAppTest
import ru.telrerex.app.features.home.AndroidDoorWidgets
import ru.telrerex.app.features.home.DoorWidgetDoor
import ru.telrerex.app.features.home.HomeApi
import ru.telrerex.app.features.home.HomeController
import ru.telrerex.app.features.home.SnapshotPreviewRepository
import ru.telrerex.app.features.home.WhepClient
import ru.telrerex.app.features.home.widgets.DoorWidgetProvider
import standin.server.HomeState

/** Base of the widget tests: a signed-in resident of a house with one intercom, and the widget host. */
abstract class DoorWidgetFixture : StandInAppTest() {
    protected val app = ApplicationProvider.getApplicationContext<Application>()
    protected val widgets by lazy { shadowOf(AppWidgetManager.getInstance(app)) }
    protected val scope = CoroutineScope(Dispatchers.Main)
    protected lateinit var house: HomeState.House
    protected lateinit var entrance: HomeState.Entrance
    protected lateinit var intercom: HomeState.Intercom
    /** The intercom as HomeScreen publishes it (its object is the resident's apartment). */
    protected lateinit var door: DoorWidgetDoor

    @Before
    fun signInResident() {
        house = state.home.addHouse("ул. Ленина, 1")
        entrance = state.home.addEntrance(house, "1")
        val user = state.userByPhone("9001234567")
        val residency = state.home.addResident(user, state.home.addApartment(entrance, "5"))
        intercom = state.home.addIntercom(house, entrance, "Подъезд 1")
        door = DoorWidgetDoor(intercom.id, "Подъезд 1", "ул. Ленина, 1", residency.id)
        val (access, refresh) = state.issueTokens(user)
        tokens.saveTokens(access, refresh)
        AndroidDoorWidgets.initialize(app)
    }

    @After
    fun cancelScope() = scope.cancel()

    /** The app's HomeController, joined as App joins it. */
    protected fun homeController(): HomeController {
        val preferences = AppPreferences(Settings())
        return HomeController(
            HomeApi(client), WhepClient(client), tokens,
            SnapshotPreviewRepository(app, ImageLoader(app), preferences), scope, preferences,
        )
    }

    /**
     * A widget the launcher placed for DoorWidgetProvider (drawn by its first update). The shadow's
     * putWidgetInfo rebinds the id, dropping the view createWidget drew, so the update follows it.
     */
    protected fun placeWidget(): Int =
        widgets.createWidget(DoorWidgetProvider::class.java, R.layout.door_widget).also {
            widgets.putWidgetInfo(it, AppWidgetProviderInfo().apply { provider = ComponentName(app, DoorWidgetProvider::class.java) })
            DoorWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(it))
        }

    protected fun text(widgetId: Int, id: Int): String =
        widgets.getViewFor(widgetId).findViewById<TextView>(id).text.toString()

    protected fun button(widgetId: Int) = text(widgetId, R.id.door_widget_open)

    protected fun string(id: Int) = app.getString(id)
}
