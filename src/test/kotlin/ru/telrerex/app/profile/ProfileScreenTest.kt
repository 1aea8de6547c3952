/*
 * Renders the profile tab on a tall 411 by 1500 dp screen. Native graphics mode makes drawn pixels
 * readable. Microphone and notification permissions are granted before each test. setProfile loads
 * profile and billing, then shows ProfileScreen alone with every navigation callback doing
 * nothing. The navigation test instead uses HomeScreen to follow each row to its page and back.
 * The invites test accepts one of two invites from another resident and declines the other, then
 * checks the server's statuses and what the controller lists. The editor tests check trimming and
 * the order of name validation.
 */
package ru.telrerex.app.profile

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.telrerex.app.features.home.HomeScreen
import ru.telrerex.app.features.home.HomeTab
import ru.telrerex.app.features.home.ProfileScreen
import standin.server.HomeState

/** The profile tab: its rows, the avatar placeholder, incoming invites, the profile editor and the permission card. */
@Config(qualifiers = "w411dp-h1500dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileScreenTest : ProfileAppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun showProfile() {
        // Granted up front, so the permission card only changes where a test turns permissions
        // off, as the last test does.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Loads before setContent and waits for both, so the first frame already has the user and
     * billing.
     */
    private fun setProfile() {
        controller.loadProfile()
        controller.loadBilling()
        awaitMain { controller.user != null && controller.billing != null }
        compose.setContent {
            // Every navigation callback is a no-op, so row clicks here lead nowhere, unlike in
            // HomeScreen.
            ProfileScreen(controller, {}, {}, {}, {}, {}, {})
        }
    }

    @Test
    fun rendersTheAvatarPlaceholderAndItsRowsNavigate() {
        // Selecting the tab before setContent makes HomeScreen open on the profile. The address
        // prompt is turned off.
        controller.selectedTab = HomeTab.Profile
        compose.setContent { HomeScreen(controller, allowAddressPrompt = false) }
        awaitMain { controller.user != null && controller.billing != null }
        compose.onNodeWithText("Иван Петров").assertExists()
        // The user's avatar (user_0) is drawn from its placeholder drawable: a solid #D94141 circle.
        val avatar = compose.onNodeWithContentDescription("Аватар пользователя").fetchSemanticsNode().boundsInWindow
        // Repeats a full-window software draw until the avatar's center pixel matches, since the
        // placeholder need not be drawn on the first frame.
        compose.waitUntil(5_000) {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            // 0xFFD94141 is the color with full alpha, converted to Int because getPixel returns
            // ARGB packed into an Int.
            bitmap.getPixel(avatar.center.x.toInt(), avatar.center.y.toInt()) == 0xFFD94141.toInt()
        }
        // Each row opens its page (HomeScreen's routes); the page's back button returns to the tab.
        mapOf(
            "Мои адреса" to "Мои адреса",
            "Виджеты открытия двери" to "Выберите дверь, чтобы добавить её виджет на главный экран",
            "Оплата услуг" to "Начисления",
            "Помощь" to "Ваше сообщение",
            "Юридическая информация" to "Политика конфиденциальности",
        ).forEach { (row, page) ->
            compose.onNodeWithText(row).performClick()
            // Each page is identified by one text it shows. For Help that text is the message
            // field's label.
            compose.onNodeWithText(page).assertExists()
            // After going back, the user's name must show again before the next row is tried.
            compose.onNodeWithContentDescription("Назад").performClick()
            compose.onNodeWithText("Иван Петров").assertExists()
        }
    }

    @Test
    fun acceptsAndDeclinesTheInvitesListedOnTheProfile() {
        // A second user who becomes a resident of both apartments and sends the invites.
        val inviter = state.userByPhone("+79007654321")
        val home = state.home
        val invites = listOf(apartment("ул. Первая, 1", "5"), apartment("ул. Вторая, 2", "7")).map {
            home.addResident(inviter, it)
            // Each invite targets the user's phone with the RESIDENT role. Its status field is
            // read later to see what the screen sent.
            HomeState.Invite(state.nextId(), it.id, user.phone, "RESIDENT", inviter.id).also(home.invites::add)
        }
        // Only the first apartment's house gets a camera, so accepting the first invite yields
        // exactly that camera.
        home.addCamera(home.houseOf(home.apartmentOf(invites[0].apartmentId).houseId), "Двор")
        setProfile()
        awaitMain { controller.incomingInvites.size == 2 }
        compose.onNodeWithText("ул. Вторая, 2").assertExists()
        // The first accept button belongs to the invite for ул. Первая, 1, as the location
        // asserted below shows. Accepting reloads the locations and cameras.
        compose.onAllNodesWithText("Принять")[0].performClick()
        awaitMain { controller.incomingInvites.size == 1 && controller.cameras.isNotEmpty() && controller.locations.isNotEmpty() }
        assertEquals("ACCEPTED", invites[0].status)
        assertEquals("ул. Первая, 1", controller.locations.single().address)
        assertEquals("Двор", controller.cameras.single().name)

        // One invite is left, so the single decline button belongs to it.
        compose.onNodeWithText("Отклонить").performClick()
        awaitMain { controller.incomingInvites.isEmpty() && controller.processingIncomingInviteIds.isEmpty() }
        assertEquals("DECLINED", invites[1].status)
        compose.onNodeWithText("Приглашения").assertDoesNotExist()
        // Only the accepted apartment became one of the user's objects.
        assertEquals(1, home.objectsOf(user).size)
    }

    @Test
    fun savesNamesAndAvatarThroughPatchUsersMe() {
        setProfile()
        compose.onNodeWithText("Редактировать").performClick()
        // Replacement text padded with spaces, so the save must trim it to Сидоров.
        compose.onNodeWithText("Петров").performTextReplacement("  Сидоров ")
        compose.onNodeWithContentDescription("Изменить аватар").performClick()
        // Avatar choices are found by their avatar id used as a content description.
        compose.onNodeWithContentDescription("user_7").performClick()
        compose.onNodeWithText("Сохранить изменения").performClick()
        awaitMain { !controller.isProfileUpdating && user.lastName == "Сидоров" }
        assertEquals("user_7", user.avatar)
        compose.onNodeWithText("Иван Сидоров").assertExists()
    }

    @Test
    fun namesAreTrimmedAndRequiredLastNameFirst() {
        setProfile()
        compose.onNodeWithText("Редактировать").performClick()
        // Clearing the first name disables save in the UI. The controller's own checks are then
        // tested through updateProfile directly.
        compose.onNodeWithText("Иван").performTextClearance()
        compose.onNodeWithText("Сохранить изменения").assertIsNotEnabled()

        // Arguments are first name, last name and avatar. With both names blank, the missing last
        // name is reported first.
        controller.updateProfile(" ", "", "user_3")
        assertEquals("Введите фамилию", controller.profileUpdateError)
        controller.updateProfile(" ", "Петров", "user_3")
        assertEquals("Введите имя", controller.profileUpdateError)
        // The spaces around Пётр are trimmed before saving.
        controller.updateProfile(" Пётр ", "Петров", "user_3")
        awaitMain { !controller.isProfileUpdating }
        assertEquals("Пётр" to "user_3", user.firstName to user.avatar)
    }

    @Test
    fun withNotificationsOffTheSettingsCardOpensSettingsAndAsksForPermissions() {
        // Disabling notifications brings up the notifications-off card, and denying the microphone
        // gives the grant button something to request.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        setProfile()
        compose.onNodeWithText("Уведомления выключены").assertExists()
        compose.onNodeWithText("Настройки приложения в телефоне").performClick()
        // The settings row starts the system app-details screen for this package.
        val settings = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${app.packageName}", settings.action to settings.dataString)

        compose.onNodeWithText("Разрешить доступ").performClick()
        // The request covers both permissions: the microphone denied above and notifications,
        // which are switched off.
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)))
    }
}
