/*
 * Runs the login flow through LoginScreen's UI rather than the controller's methods. It types
 * digits into the only text field and checks the +7 mask, then presses the continue button. After
 * that it types the code the server issued and presses the sign-in button, waiting until tokens
 * are saved.
 */
package ru.telrerex.app.login

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Rule
import org.junit.Test
import ru.telrerex.app.core.StandInAppTest
import ru.telrerex.app.features.login.AuthApi
import ru.telrerex.app.features.login.LoginController
import ru.telrerex.app.features.login.LoginScreen
import ru.telrerex.app.ui.theme.IntercomTheme

class LoginScreenTest : StandInAppTest() {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun theScreenTakesThePhoneAndTheCodeAndSignsIn() {
        state.userByPhone("9001234567").apply { firstName = "Иван"; lastName = "Петров" }
        val scope = CoroutineScope(Dispatchers.Main)
        val login = LoginController(AuthApi(client), tokens, scope)
        compose.setContent { IntercomTheme { LoginScreen(login) } }

        compose.onNodeWithText("Продолжить").assertIsNotEnabled()
        // hasSetTextAction matches the single editable field. After continuing, the code field
        // takes its place, so the same matcher later finds that field.
        compose.onNode(hasSetTextAction()).performTextInput("9001234567")
        compose.onNode(hasSetTextAction()).assertTextContains("+7").assertTextContains("(900) 123-45-67")
        compose.onNodeWithText("Продолжить").assertIsEnabled().performClick()

        // Waits for the server to hold a code and for the request to finish, so the verification
        // step is rendered before the code is typed.
        awaitMain { state.auth.codeFor("9001234567") != null && !login.isLoading }
        compose.onNodeWithText("Код подтверждения").assertExists()
        compose.onNodeWithText("Войти").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput(state.auth.codeFor("9001234567")!!)
        compose.onNodeWithText("Войти").assertIsEnabled().performClick()

        awaitMain { tokens.isAuthenticated.value }
        // Cancelled here because this class has no @After for the scope it creates.
        scope.cancel()
    }
}
