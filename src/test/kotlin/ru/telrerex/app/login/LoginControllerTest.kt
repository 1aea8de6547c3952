/*
 * Exercises LoginController with the real AuthApi over the test client, steering the server
 * through state.auth: code length and type, issued codes, an incoming call and the call's
 * lifetime. Each test calls the controller's handlers in the order the screen would: phone, send,
 * code, login. It then waits for isLoading to drop and reads step, error and the token store. The
 * scope runs on Dispatchers.Main, so the main looper runs the controller's coroutines. The scope
 * is cancelled after each test, so no poller outlives it.
 */
package ru.telrerex.app.login

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.telrerex.app.core.StandInAppTest
import ru.telrerex.app.features.login.AuthApi
import ru.telrerex.app.features.login.LoginController
import ru.telrerex.app.features.login.LoginStep

class LoginControllerTest : StandInAppTest() {
    private val phone = "9001234567"
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Built on first use inside a test, not when the test instance is created.
     */
    private val login by lazy { LoginController(AuthApi(client), tokens, scope) }

    @After
    fun cancelScope() = scope.cancel()

    /**
     * Giving the user a name makes them a returning user.
     * aFirstLoginCompletesTheProfileBeforeSigningIn skips this and ends on the profile step.
     */
    private fun knownUser() = state.userByPhone(phone).apply { firstName = "Иван"; lastName = "Петров" }

    private fun requestCode() {
        // The input is formatted, yet state.auth.codeFor(phone) later finds the code under the
        // bare ten digits. So the controller reduces the input before sending it.
        login.onPhoneChanged("+7 (900) 123-45-67")
        login.onSendCodeClicked()
        awaitMain { !login.isLoading }
    }

    private fun enterCode(code: String) {
        login.onCodeChanged(code)
        login.onLoginClicked()
        awaitMain { !login.isLoading }
    }

    @Test
    fun logsInWithTheCodeAndAWrongCodeSavesNoToken() {
        knownUser()
        state.auth.codeLength = 6
        requestCode()
        assertEquals(LoginStep.Verification, login.step)
        assertEquals(6, login.verificationCodeLength)
        val code = state.auth.codeFor(phone)!!

        // Builds a code wrong only in its last digit: that digit plus one, mod 10. A code ending
        // in 9 becomes one ending in 0, and the length stays 6.
        enterCode(code.dropLast(1) + (code.last().digitToInt() + 1) % 10)
        assertEquals("Код неверный или уже истёк", login.error)
        assertNull(tokens.accessToken)
        assertFalse(tokens.isAuthenticated.value)

        enterCode(code)
        assertTrue(tokens.isAuthenticated.value)
        assertEquals(state.userByPhone(phone), state.userByAccessToken(tokens.accessToken!!))
    }

    @Test
    fun theCodeStepFollowsTheAnnouncedTypeAndLength() {
        state.auth.codeType = "caller_id_code"
        requestCode()
        assertEquals("Введите последние 4 цифры номера, с которого поступит звонок", login.verificationCodeMessage)

        login.onChangePhoneClicked()
        state.auth.codeType = "notification"
        state.auth.codeLength = 5
        requestCode()
        assertEquals("Введите код из уведомления на другом авторизованном устройстве", login.verificationCodeMessage)
        // The announced length is 5, so the letter is dropped and only the first five digits
        // remain: 12345.
        login.onCodeChanged("12a34567")
        assertEquals("12345", login.code)

        // A length outside 1..8 keeps the phone step; a number that isn't a Russian mobile isn't sent.
        login.onChangePhoneClicked()
        state.auth.codeLength = 9
        requestCode()
        assertEquals(LoginStep.Phone, login.step)
        assertEquals("Сервер вернул некорректную длину кода", login.error)
        // No wait follows this click: the error is set at once and isLoading never turns on, so
        // the number is rejected before any request is made.
        login.onPhoneChanged("4951234567")
        login.onSendCodeClicked()
        assertEquals("Поддерживаются только российские мобильные номера", login.error)
        assertFalse(login.isLoading)
    }

    @Test
    fun logsInByAnOutgoingCallPolledEveryThreeSeconds() {
        knownUser()
        login.onPhoneChanged(phone)
        login.onOutgoingCallVerificationClicked()
        awaitMain { login.step == LoginStep.Verification }
        // The number to call comes from the server's response. It is shown formatted and also as a
        // tel: URI of the same digits.
        assertEquals("+7 (900) 111-22-33", login.outgoingCallPhonePretty)
        assertEquals("tel:+79001112233", login.outgoingCallUri)

        val looper = shadowOf(Looper.getMainLooper())
        // awaitNextDelay waits until the poller is suspended in its delay. Moving the main clock
        // on by three seconds then lets the next poll run, and that poll finds no call yet.
        awaitNextDelay()
        looper.idleFor(Duration.ofSeconds(3))
        awaitNextDelay()
        assertTrue(login.isAwaitingOutgoingCall)
        assertFalse(tokens.isAuthenticated.value)

        // Once the server has seen the call, the poll after three more seconds returns tokens and
        // ends the waiting state.
        state.auth.callCameIn(phone)
        looper.idleFor(Duration.ofSeconds(3))
        awaitMain { tokens.isAuthenticated.value }
        assertFalse(login.isAwaitingOutgoingCall)
    }

    @Test
    fun anUnansweredOutgoingCallExpires() {
        // A zero lifetime lets the call expire by the first poll, which reports the timeout
        // instead of logging in.
        state.auth.callTtlMillis = 0
        login.onPhoneChanged(phone)
        login.onOutgoingCallVerificationClicked()
        awaitMain { login.step == LoginStep.Verification }
        awaitNextDelay()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        awaitMain { !login.isAwaitingOutgoingCall }
        assertEquals("Время ожидания звонка истекло. Получите новый номер", login.error)
        assertFalse(tokens.isAuthenticated.value)
    }

    @Test
    fun aFirstLoginCompletesTheProfileBeforeSigningIn() {
        // There is no knownUser here, so the user has no name, and a correct code leads to the
        // profile step instead of tokens.
        requestCode()
        enterCode(state.auth.codeFor(phone)!!)
        assertEquals(LoginStep.Profile, login.step)
        assertFalse(tokens.isAuthenticated.value)

        // The last name is checked first, then privacy policy acceptance. Neither failure saves
        // tokens.
        login.onSaveProfileClicked()
        assertEquals("Введите фамилию", login.error)
        login.onLastNameChanged("Петров")
        login.onFirstNameChanged("Иван")
        login.onSaveProfileClicked()
        assertEquals("Ознакомьтесь с политикой конфиденциальности", login.error)
        assertFalse(tokens.isAuthenticated.value)

        login.onPrivacyPolicyAcceptanceChanged(true)
        login.onSaveProfileClicked()
        awaitMain { !login.isLoading }
        assertTrue(tokens.isAuthenticated.value)
        val user = state.userByPhone(phone)
        assertEquals("Иван" to "Петров", user.firstName to user.lastName)
    }
}
