/*
 * Sets up, for each video test, a resident of one house that has a camera and an intercom, signs
 * that user in by saving server-issued tokens, and builds a HomeController the way App builds it.
 * Subclasses fetch the camera or intercom through the controller, render the camera page in the
 * Compose rule, then poll the semantics tree with exists, described and waitFor. The controller's
 * coroutines run on a main-thread scope that is cancelled after each test. seed must run first,
 * because the lateinit fields are set only there.
 */
package ru.telrerex.app.video

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import coil3.ImageLoader
import com.russhwolf.settings.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.annotation.Config
import ru.telrerex.app.core.AppPreferences
import ru.telrerex.app.core.StandInAppTest
import ru.telrerex.app.features.home.CameraDetailScreen
import ru.telrerex.app.features.home.HomeApi
import ru.telrerex.app.features.home.HomeController
import ru.telrerex.app.features.home.SnapshotPreviewRepository
import ru.telrerex.app.features.home.WhepClient
import standin.server.HomeState
import standin.server.ServerState
import standin.video.ShadowLiveTextureView

/**
 * A signed-in resident whose house has a camera and an intercom, the app's HomeController as App
 * builds it, and TextureViews that get their surface (so the renderer's first frame is reported).
 */
@Config(shadows = [ShadowLiveTextureView::class])
abstract class VideoFixture : StandInAppTest() {
    /**
     * The rule's activity hosts the content that showCamera sets.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    protected val context: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var user: ServerState.User
    protected lateinit var camera: HomeState.Camera
    protected lateinit var intercom: HomeState.Intercom
    protected lateinit var controller: HomeController
    /**
     * The getter reads state.video on each access, so it sees whatever the current test's state
     * holds.
     */
    protected val video get() = state.video
    protected val snackbar = SnackbarHostState()
    /**
     * SupervisorJob keeps one failing child coroutine of the controller from cancelling its
     * siblings on this scope.
     */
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
        // Saved into the same token storage the controller receives, so the controller starts out
        // signed in as this user.
        val (access, refresh) = state.issueTokens(user)
        tokens.saveTokens(access, refresh)
        // One AppPreferences goes to both the snapshot repository and the controller, so both read
        // the same settings.
        val preferences = AppPreferences(Settings())
        controller = HomeController(
            api = HomeApi(client),
            whepClient = WhepClient(client),
            tokenStorage = tokens,
            snapshotRepository = SnapshotPreviewRepository(context, ImageLoader(context), preferences),
            scope = scope,
            preferences = preferences,
        )
    }

    /**
     * Cancelling stops any loads the controller still has running, so they cannot reach into the
     * next test.
     */
    @After
    fun cancelScope() = scope.cancel()

    /** The camera as the cameras tab hands it to its page. */
    protected fun cameraDto() = runBlocking { controller.fetchCameraInfo(camera.id) }

    /** The intercom as the doors tab hands it to its page. */
    protected fun intercomDto() = runBlocking { controller.fetchIntercomInfo(intercom.id) }

    /** Shows the camera's page (CameraDetailScreen → LiveViewScreen). */
    protected fun showCamera(onFullScreenChanged: (Boolean) -> Unit = {}) {
        // The DTO is loaded with runBlocking before setContent, so the composition starts with the
        // camera's data already fetched.
        val dto = cameraDto()
        compose.setContent { CameraDetailScreen(controller, dto, onBack = {}, snackbarHostState = snackbar, onFullScreenChanged = onFullScreenChanged) }
    }

    /**
     * Checks once and returns at once: true if at least one node shows the text right now.
     */
    protected fun exists(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    protected fun described(description: String) = compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil re-evaluates condition until it returns true and fails after timeoutMillis, which
     * is 10 s by default.
     */
    protected fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis) { condition() }
}
