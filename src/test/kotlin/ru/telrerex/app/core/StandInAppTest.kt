package ru.telrerex.app.core

import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SettingsInitializer
import io.ktor.client.HttpClient
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.telrerex.app.core.network.createPlatformHttpClient
import standin.server.StandInServer

/**
 * Base of the tests that run the app's classes against the server stand-in: a fresh stand-in, empty
 * settings, the app's token storage and its real HTTP client for each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StandInAppTest {
    protected lateinit var server: StandInServer
    protected lateinit var tokens: TokenStorage
    protected lateinit var client: HttpClient
    protected val state get() = server.state

    @Before
    fun startStandIn() {
        server = StandInServer().start()
        SettingsInitializer().create(ApplicationProvider.getApplicationContext())
        Settings().clear()
        tokens = TokenStorage(Settings())
        client = createPlatformHttpClient(tokens, AppConfig.BASE_URL)
    }

    @After
    fun stopStandIn() {
        client.close()
        server.stop()
    }

    /** Runs the main looper, where the controllers' coroutines resume, until [done] (the stand-in answers meanwhile). */
    protected fun awaitMain(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Waits until the main looper has only delayed work left (e.g. a poller back in its delay). */
    protected fun awaitNextDelay() = awaitMain {
        shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() > SystemClock.uptimeMillis()
    }
}
