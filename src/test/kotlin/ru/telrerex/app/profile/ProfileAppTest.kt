package ru.telrerex.app.profile

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import coil3.ImageLoader
import com.russhwolf.settings.Settings
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.telrerex.app.core.AppPreferences
import ru.telrerex.app.core.StandInAppTest
import ru.telrerex.app.features.home.HomeApi
import ru.telrerex.app.features.home.HomeController
import ru.telrerex.app.features.home.SnapshotPreviewRepository
import ru.telrerex.app.features.home.WhepClient
import standin.server.ServerState

/** A signed-in user and the app's HomeController, joined as App joins them, against the stand-in. */
abstract class ProfileAppTest : StandInAppTest() {
    protected val scope = CoroutineScope(Dispatchers.Main)
    protected lateinit var user: ServerState.User
    protected lateinit var controller: HomeController

    @Before
    fun signIn() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // components-resources reads its files through the context this provider keeps.
        Robolectric.setupContentProvider(AndroidContextProvider::class.java)
        user = state.userByPhone("+79001234567").apply { firstName = "Иван"; lastName = "Петров" }
        val (access, refresh) = state.issueTokens(user)
        tokens.saveTokens(access, refresh)
        val preferences = AppPreferences(Settings())
        controller = HomeController(
            HomeApi(client), WhepClient(client), tokens,
            SnapshotPreviewRepository(context, ImageLoader(context), preferences), scope, preferences,
        )
    }

    @After
    fun cancelScope() = scope.cancel()

    /** One apartment of a new house where [user] lives, as HomeState seeds it. */
    protected fun apartment(address: String = "ул. Тестовая, 1", number: String = "12") = state.home.run {
        val house = addHouse(address)
        addApartment(addEntrance(house, "1"), number)
    }

    /** Lets a poller's delay pass: waits until it sleeps, then moves the main clock on by [millis]. */
    protected fun passDelay(millis: Long) {
        awaitNextDelay()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }
}
