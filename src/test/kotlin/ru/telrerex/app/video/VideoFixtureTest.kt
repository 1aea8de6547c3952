package ru.telrerex.app.video

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.annotation.Config
import ru.telrerex.app.core.StandInAppTest
import ru.telrerex.app.features.home.WhepClient
import standin.server.HomeState
import standin.server.ServerState
import standin.video.ShadowLiveTextureView

/** A signed-in resident whose house has a camera and an intercom, and the app's HomeController as App builds it. */
@Config(shadows = [ShadowLiveTextureView::class])
abstract class VideoFixture : StandInAppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    protected val context: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var user: ServerState.User
    protected lateinit var camera: HomeState.Camera
    protected lateinit var intercom: HomeState.Intercom
    protected lateinit var whep: WhepClient
    protected val video get() = state.video
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Before
    fun seed() {
        val home = state.home
        user = state.userByPhone("+79001234567")
        val house = home.addHouse("ул. Садовая, 5")
        val entrance = home.addEntrance(house, "2")
        home.addResident(user, home.addApartment(entrance, "41"))
        camera = home.addCamera(house, "Двор")
        intercom = home.addIntercom(house, entrance, "Подъезд 2")
        val (access, refresh) = state.issueTokens(user)
        tokens.saveTokens(access, refresh)
        whep = WhepClient(client)
    }

    @After
    fun cancelScope() = scope.cancel()

    protected fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis) { condition() }
}
