package ru.telrerex.app.start

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SettingsInitializer
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.telrerex.app.MainActivity
import ru.telrerex.app.core.InstallationId
import ru.telrerex.app.core.TokenStorage
import ru.telrerex.app.features.call.AndroidIncomingCallEvents
import standin.StartApp
import standin.StartApp.Companion.runFor
import standin.seedDemoAccount
import standin.server.ServerState
import standin.server.StandInServer

/** The app as it starts: MainActivity under Robolectric, joined to every part, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class LaunchedAppTest {
    protected lateinit var server: StandInServer
    protected lateinit var user: ServerState.User
    protected val state get() = server.state

    @Before
    fun startServer() {
        server = StandInServer().start()
        user = state.seedDemoAccount(StartApp.DEMO_PHONE)
        // Process-wide state outlives a test in Robolectric's shared sandbox: each test starts as a fresh install.
        SettingsInitializer().create(ApplicationProvider.getApplicationContext())
        Settings().clear()
        // The permissions the app asks for at start are granted, so no system dialog covers it.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.POST_NOTIFICATIONS)
        for (name in listOf("_signal", "_navigation")) {
            @Suppress("UNCHECKED_CAST")
            (AndroidIncomingCallEvents::class.java.getDeclaredField(name).apply { isAccessible = true }.get(AndroidIncomingCallEvents) as MutableStateFlow<Any?>).value = null
        }
    }

    @After
    fun stopServer() = server.stop()

    protected fun launch(signedIn: Boolean, intent: Intent? = null): ActivityScenario<MainActivity> {
        if (signedIn) state.issueTokens(user).let { (access, refresh) -> TokenStorage(Settings()).saveTokens(access, refresh) }
        val scenario = StartApp.launchApp(intent)
        runFor(2_000)
        return scenario
    }

    protected fun device() = state.calls.devices.firstOrNull { it.installationId == InstallationId(Settings()).value }
}
