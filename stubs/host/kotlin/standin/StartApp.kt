/*
 * The start: the host's part that Robolectric leaves out. Starts the server stand-in on 127.0.0.1 with a
 * small seeded account, runs the manifest's providers (androidx.startup, compose resources' context), launches MainActivity under Robolectric
 * with AppConfig.BASE_URL pointed at the stand-in (the SIP and push stand-ins are in place through
 * robolectric.properties and stubs/main), lets the app run, prints the texts the screen shows and
 * writes a screenshot. Given -Dphone (and optionally -Dcode; else the code the stand-in issued), it
 * signs in through the login screen and shows the home screen.
 *
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dphone=9001234567] [-Dscreenshot=start.png]
 */
package standin

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.telrerex.app.MainActivity
import standin.server.ServerState
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StandInServer().start()
        val phone = System.getProperty("phone")
        server.state.seedDemoAccount(phone ?: DEMO_PHONE)
        println("Server stand-in: ${server.baseUrl}")
        warmUpNativeGraphics()
        val scenario = launchApp()
        runFor(3_000)
        if (phone != null) {
            signIn(compose, phone) { System.getProperty("code") ?: server.state.auth.codeFor(phone) }
            println("Signed in as +7$phone with the code ${System.getProperty("code") ?: server.state.auth.codeFor(phone)}")
            runFor(3_000)
        }
        println("Screen texts:")
        screenTexts(compose).forEach { println("  $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(System.getProperty("screenshot") ?: "target/start-screen.png").absoluteFile
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $file")
        }
        scenario.close()
        server.stop()
    }

    /**
     * Robolectric's native graphics look up their JNI classes on first use; done first on this thread,
     * so the app's image decoding on its worker threads finds them.
     */
    private fun warmUpNativeGraphics() {
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsToBuffer(ByteBuffer.allocate(4))
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        BitmapFactory.decodeByteArray(png, 0, png.size)
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(png)))
    }

    companion object {
        const val DEMO_PHONE = "9001234567"

        /** Runs the startup provider as the system would, then launches MainActivity (with [intent], if given). */
        fun launchApp(intent: Intent? = null): ActivityScenario<MainActivity> {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.telrerex.app.androidx-startup")
            Robolectric.setupContentProvider(AndroidContextProvider::class.java, "ru.telrerex.app.resources.AndroidContextProvider")
            return intent?.let { ActivityScenario.launch<MainActivity>(it) } ?: ActivityScenario.launch(MainActivity::class.java)
        }

        /** Lets the app run for [millis]: the main looper, where its coroutines resume, while the stand-in answers. */
        fun runFor(millis: Long) {
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
                Thread.sleep(10)
            }
        }

        /** Signs in through the login screen: the phone, "Продолжить", the code, "Войти". */
        fun signIn(compose: ComposeTestRule, phone: String, code: () -> String?) {
            compose.onNode(hasSetTextAction()).performTextInput(phone)
            compose.onNodeWithText("Продолжить").performClick()
            compose.waitUntil(10_000) { runFor(50); code() != null && compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction()).performTextInput(code()!!)
            compose.onNodeWithText("Войти").performClick()
        }

        /** The texts the screen shows, in order, each once. */
        fun screenTexts(compose: ComposeTestRule): List<String> = compose
            .onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
            .filter { it.isNotBlank() }
            .distinct()
    }
}

/** A small account: a user with a complete profile, a house with doors and a camera, an event, an invoice. */
fun ServerState.seedDemoAccount(phone: String): ServerState.User {
    val user = userByPhone(phone).apply { firstName = "Иван"; lastName = "Петров"; privacyAccepted = true }
    val house = home.addHouse("ул. Ленина, 1")
    val entrance = home.addEntrance(house, "1", 1, 40)
    val apartment = home.addApartment(entrance, "12")
    home.addResident(user, apartment)
    val door = home.addIntercom(house, entrance, "Подъезд 1")
    home.addIntercom(house, null, "Калитка")
    home.addCamera(house, "Двор")
    home.addEvent(user, "call", "intercom", "Вызов с домофона", intercomId = door.id)
    profile.invoice(user, apartment, "INTERCOM" to "350.00")
    return user
}
