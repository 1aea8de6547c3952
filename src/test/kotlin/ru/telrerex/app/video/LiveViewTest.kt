/*
 * Plays live video through the camera page, the intercom page and the call screen's player, and
 * checks that the server's WHEP sessions open and close with them. playing() holds when the
 * renderer's view is present and no indeterminate spinner shows. The last test works the controls
 * and measures the video view's position and size in root after each gesture. Those controls are
 * HD/SD, double-tap zoom, pan limits, the pinch cap, a quarter turn and full screen.
 */
package ru.telrerex.app.video

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.telrerex.app.features.home.CameraDetailScreen
import ru.telrerex.app.features.home.IntercomDetailScreen
import ru.telrerex.app.features.home.VideoPlayer
import ru.telrerex.app.features.home.whepUrl

class LiveViewTest : VideoFixture() {
    private val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)

    // The renderer's AndroidView: a merging node with no properties of its own.
    private val videoView = SemanticsMatcher("the video view") { it.config.isMergingSemanticsOfDescendants && !it.config.iterator().hasNext() }

    private fun playing() = compose.onAllNodes(videoView).fetchSemanticsNodes().isNotEmpty() &&
        compose.onAllNodes(spinner).fetchSemanticsNodes().isEmpty()

    @Test
    fun cameraAndIntercomPagesPlayTheirStreamsAndCloseTheirSessions() {
        val cameraDto = cameraDto()
        val intercomDto = intercomDto()
        // Changing page recomposes a different screen; "none" composes nothing, so the last
        // session must close.
        var page by mutableStateOf("camera")
        compose.setContent {
            when (page) {
                "camera" -> CameraDetailScreen(controller, cameraDto, onBack = {}, snackbarHostState = snackbar)
                "intercom" -> IntercomDetailScreen(controller, intercomDto, onBack = {}, onOpenDoor = {}, snackbarHostState = snackbar)
            }
        }
        // There must be exactly one session, and it is the camera's.
        waitFor { video.sessions.values.map { it.kind to it.deviceId } == listOf("cameras" to camera.id) && playing() }
        page = "intercom"
        waitFor { video.sessions.values.map { it.kind to it.deviceId } == listOf("intercoms" to intercom.id) && playing() }
        page = "none"
        waitFor { video.sessions.isEmpty() }
    }

    @Test
    fun theCallScreensPlayerRetriesAnOfflineIntercomUntilItPlays() {
        // CallScreen's player: the intercom's stream as TelephonyController picks it, with the player's defaults.
        val url = whepUrl(intercomDto().streams!!)!!
        // While the intercom is offline, the player shows its retry message; once it is back
        // online, a session opens.
        intercom.online = false
        var shown by mutableStateOf(true)
        compose.setContent { if (shown) VideoPlayer(url = url, accessToken = tokens.accessToken.orEmpty(), whepClient = controller.whepClient) }
        waitFor { exists("Видеопоток временно недоступен. Повторяем подключение…") }
        intercom.online = true
        waitFor { video.sessions.size == 1 && playing() }
        shown = false
        waitFor { video.sessions.isEmpty() }
    }

    @Test
    fun qualityZoomPanRotationAndFullScreen() {
        camera.streams = mapOf("whep" to "cameras/${camera.id}/whep", "whep_480" to "cameras/${camera.id}/whep_480")
        val fullScreen = mutableListOf<Boolean>()
        showCamera(onFullScreenChanged = { fullScreen += it })
        // The default stream is "whep".
        waitFor { video.sessions.values.map { it.stream } == listOf("whep") && playing() }
        compose.onNodeWithText("HD").performClick()
        compose.onNodeWithText("SD · до 480p").performClick()
        // After choosing SD, the session uses whep_480 and the button reads SD.
        waitFor { video.sessions.values.map { it.stream } == listOf("whep_480") && exists("SD") && playing() }

        // Double tap zooms 2× about the centre, a pan stops at the edge, double tap again resets.
        val view = compose.onNode(videoView)
        val start = view.fetchSemanticsNode().positionInRoot
        val height = view.fetchSemanticsNode().size.height
        val size = Offset(view.fetchSemanticsNode().size.width.toFloat(), height.toFloat())
        view.performTouchInput { doubleClick() }
        compose.waitForIdle()
        // Doubling about the centre moves the view's top-left by half its size, to start − size/2.
        assertEquals(start - size / 2f, view.fetchSemanticsNode().positionInRoot)
        view.performTouchInput { swipe(center, center + Offset(500f, 500f)) }
        compose.waitForIdle()
        // The pan toward the lower right clamps where the top-left is back at start.
        assertEquals(start, view.fetchSemanticsNode().positionInRoot)
        view.performTouchInput { doubleClick() }
        compose.waitForIdle()
        // A second double tap resets the zoom, so the position is unchanged.
        assertEquals(start, view.fetchSemanticsNode().positionInRoot)
        // A pinch to ten times stops at five.
        view.performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(200f, 0f), center + Offset(20f, 0f), center + Offset(200f, 0f)) }
        compose.waitForIdle()
        // From scale 1, fingers moving from 40 px to 400 px apart ask for 10×, which is capped at
        // 5. The top-left then sits at start − (5−1)/2 × size, i.e. start − 2 × size.
        assertEquals(start - size * 2f, view.fetchSemanticsNode().positionInRoot)
        // A quarter turn lays the picture out in the swapped box.
        compose.onNodeWithContentDescription("Повернуть картинку").performClick()
        compose.waitForIdle()
        // After one quarter turn, the view's width equals its former height.
        assertEquals(height, view.fetchSemanticsNode().size.width)

        compose.onNodeWithContentDescription("На весь экран").performClick()
        waitFor { described("Свернуть") }
        // Back leaves full screen, and the button's description returns to "На весь экран".
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor { described("На весь экран") }
        // The callback records false at start, true on entering full screen and false on leaving
        // it.
        assertEquals(listOf(false, true, false), fullScreen)
    }
}
