/*
 * Sets up the shared home screen for tests: a compose rule on a plain activity, server data for
 * one owner with a door and a camera, saved tokens, and a HomeController wired to the real API
 * classes on a main-thread scope. Subclasses compose screens against controller and wait on its
 * loading flags with awaitMain. loadHome starts the three loads and waits until every flag
 * settles. The scope is cancelled after each test so the controller's coroutines do not outlive
 * it.
 */
package ru.telrerex.app.home

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.russhwolf.settings.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.jetbrains.compose.resources.AndroidContextProvider
import org.robolectric.Robolectric
import ru.telrerex.app.core.AppPreferences
import ru.telrerex.app.core.StandInAppTest
import ru.telrerex.app.core.network.createPlatformImageLoader
import ru.telrerex.app.features.home.HomeApi
import ru.telrerex.app.features.home.HomeController
import ru.telrerex.app.features.home.SnapshotPreviewRepository
import ru.telrerex.app.features.home.WhepClient
import standin.server.HomeState
import standin.server.ServerState

/**
 * A signed-in owner of apartment 12 (entrance 1 of "ул. Ленина, 1"), whose house has a door and a
 * camera, and the app's HomeController built as App builds it, against the server stand-in.
 */
abstract class HomeFixture : StandInAppTest() {
    /**
     * JUnit finds rules on public getters or fields, so the annotation must target the Kotlin
     * property's getter.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    protected val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so it always reads the state of the server started for the current test.
     */
    protected val home: HomeState get() = state.home
    protected lateinit var user: ServerState.User
    protected lateinit var house: HomeState.House
    protected lateinit var entrance: HomeState.Entrance
    protected lateinit var apartment: HomeState.Apartment
    protected lateinit var residency: HomeState.Residency
    protected lateinit var door: HomeState.Intercom
    protected lateinit var camera: HomeState.Camera
    protected lateinit var preferences: AppPreferences
    protected lateinit var controller: HomeController
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the controller's others.
     * Dispatchers.Main runs on the Robolectric main looper, which awaitMain idles.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Before
    fun seed() {
        // The manifest's provider that hands compose resources (Res.string, avatars) their context.
        Robolectric.setupContentProvider(AndroidContextProvider::class.java, "ru.telrerex.app.resources.AndroidContextProvider")
        // These names are what the profile load returns; HomeDataTest checks firstName.
        user = state.userByPhone("+79001112233").apply { firstName = "Анна"; lastName = "Смирнова" }
        house = home.addHouse("ул. Ленина, 1")
        entrance = home.addEntrance(house, "1", 1, 40)
        apartment = home.addApartment(entrance, "12")
        residency = home.addResident(user, apartment)
        door = home.addIntercom(house, entrance, "Подъезд 1")
        camera = home.addCamera(house, "Двор")
        // The tokens are saved before the controller is built, so its first requests are already
        // authenticated.
        val (access, refresh) = state.issueTokens(user)
        tokens.saveTokens(access, refresh)
        // Settings() uses the same default store that setup cleared, so preferences start empty
        // for each test.
        preferences = AppPreferences(Settings())
        // The image loader shares the client and tokens, so snapshot requests are authenticated
        // the same way as API calls.
        controller = HomeController(
            api = HomeApi(client),
            whepClient = WhepClient(client),
            tokenStorage = tokens,
            snapshotRepository = SnapshotPreviewRepository(context, createPlatformImageLoader(context, client, tokens), preferences),
            scope = scope,
            preferences = preferences,
        )
    }

    @After
    fun cancelScope() = scope.cancel()

    /** What HomeScreen runs on resume, up to the loaded lists. */
    protected fun loadHome() {
        controller.loadProfile()
        controller.loadIntercoms()
        controller.loadCameras()
        // loadProfile also fills the portal (objects, history), so its flags are awaited together
        // with the flags of the three lists.
        awaitMain { controller.portal.initialized && !controller.portal.historyLoading && !controller.isLocationsLoading && !controller.isIntercomsLoading && !controller.isCamerasLoading }
    }

}
