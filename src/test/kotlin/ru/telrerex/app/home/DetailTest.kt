/*
 * Opens a camera and then an intercom from the home tabs, checking the camera's detail title and
 * that the door's open button reaches the server.
 */
package ru.telrerex.app.home

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.telrerex.app.features.home.HomeScreen
import ru.telrerex.app.features.home.HomeTab
import ru.telrerex.app.ui.theme.IntercomTheme

class DetailTest : HomeFixture() {
    @Test
    fun cameraAndIntercomDetailsOpenFromTheLists() {
        compose.setContent { IntercomTheme { HomeScreen(controller) } }
        // The lists must finish loading before switching tabs; otherwise the nodes to click are
        // not composed yet.
        awaitMain { !controller.isCamerasLoading && !controller.isIntercomsLoading && controller.portal.initialized }
        controller.selectedTab = HomeTab.Cameras
        compose.onNodeWithContentDescription("Камера Двор").performClick()
        compose.onNodeWithText("Двор · 1/1").assertExists()
        assertEquals(camera.id, controller.selectedCamera?.id)

        compose.onNodeWithContentDescription("Назад").performClick()
        controller.selectedTab = HomeTab.Doors
        compose.onNodeWithContentDescription("Домофон Подъезд 1").performClick()
        compose.onNodeWithText("Открыть дверь").performClick()
        // door.opened counts open commands received by the server; the request is asynchronous,
        // hence the wait.
        awaitMain { door.opened == 1 }
    }
}
