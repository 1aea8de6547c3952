/*
 * Drives a phone-number login flow as Compose-observable state, which a UI reads and changes only
 * through the on… handlers. Requesting verification calls sendCode, then either stores a code
 * length for a typed code or starts a loop that polls checkOutgoingCall until the call is verified
 * or expired, or the job is cancelled. Both paths end in completeAuthentication. That saves tokens
 * at once when the user's profile is complete; otherwise it holds them in pending fields and moves
 * to the Profile step until onSaveProfileClicked succeeds. The three button-triggered requests
 * clear isLoading in their finally blocks; polling never touches it.
 */
package ru.telrerex.app.features.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.telrerex.app.core.TokenStorage
import ru.telrerex.app.utils.RussianPhoneNumber

/**
 * outgoingCallPollIntervalMillis is waited before every status check, including the first, so with
 * the default the first check runs three seconds after polling starts.
 */
class LoginController(
    private val api: AuthApi,
    private val tokenStorage: TokenStorage,
    private val scope: CoroutineScope,
    private val outgoingCallPollIntervalMillis: Long = 3_000,
) {
    var phone by mutableStateOf("")
        private set

    var code by mutableStateOf("")
        private set

    var verificationType by mutableStateOf<VerificationType?>(null)
        private set

    /**
     * Starts at DefaultCodeLength (4) and is replaced only by a server-sent length within 1..8.
     * onCodeChanged truncates input to this length, and onLoginClicked requires exactly this many
     * digits.
     */
    var verificationCodeLength by mutableIntStateOf(DefaultCodeLength)
        private set

    var firstName by mutableStateOf("")
        private set

    var lastName by mutableStateOf("")
        private set

    var privacyPolicyAccepted by mutableStateOf(false)
        private set

    var outgoingCallPhone by mutableStateOf("")
        private set

    var outgoingCallPhonePretty by mutableStateOf("")
        private set

    var isAwaitingOutgoingCall by mutableStateOf(false)
        private set

    var isConfirmingOutgoingCall by mutableStateOf(false)
        private set

    var step by mutableStateOf(LoginStep.Phone)
        private set

    var isLoading by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    /**
     * Tokens from a verified response whose user has no completed profile. They are kept here
     * rather than in tokenStorage until onSaveProfileClicked succeeds, and only reset clears them.
     */
    private var pendingAccessToken: String? = null
    private var pendingRefreshToken: String? = null
    /**
     * Marks the active outgoing-call attempt. The polling loop keeps going only while this still
     * equals the id it was started with, so clearing or replacing it stops an old loop before its
     * next iteration.
     */
    private var outgoingCallVerificationId: String? = null
    private var outgoingCallStatusJob: Job? = null

    val formattedPhone: String
        get() = RussianPhoneNumber.format(phone)

    /**
     * Example: outgoingCallPhone "8 (800) 123-45-67" yields the 11 digits 88001234567, which
     * become tel:+78001234567. Any other digit count, or a first digit other than 7 or 8, gives
     * null.
     */
    val outgoingCallUri: String?
        get() {
            val digits = outgoingCallPhone.filter { it in '0'..'9' }
            if (digits.length != RussianPhoneLength) return null
            // A leading 8 is the domestic form of the +7 country code.
            val normalized = when (digits.first()) {
                '7' -> digits
                '8' -> "7" + digits.drop(1)
                else -> return null
            }
            return "tel:+$normalized"
        }

    /**
     * phone holds whatever nationalDigitsFromInput returned, so the 9 must be its very first
     * character, in addition to passing isSupported.
     */
    val isPhoneSupported: Boolean
        get() = RussianPhoneNumber.isSupported(phone) && phone.startsWith('9')

    val verificationCodeMessage: String
        get() = when (verificationType) {
            null -> "Введите код подтверждения"
            VerificationType.CallerIdCode ->
                "Введите последние $verificationCodeLength цифры номера, с которого поступит звонок"
            VerificationType.Sms -> "Введите код из SMS"
            VerificationType.Notification -> "Введите код из уведомления на другом авторизованном устройстве"
            VerificationType.OutgoingCall -> "Позвоните с указанного номера телефона на номер ниже"
        }

    /**
     * isConfirmingOutgoingCall mirrors the server's callReceived flag while the status is Pending.
     */
    val outgoingCallStatusMessage: String
        get() = if (isConfirmingOutgoingCall) {
            "Звонок получен. Проверяем его — это может занять до минуты. Повторно звонить не нужно"
        } else {
            "Ожидаем звонок…"
        }

    fun onPhoneChanged(value: String) {
        phone = RussianPhoneNumber.nationalDigitsFromInput(value)
        error = null
    }

    /**
     * Non-digits are dropped before truncation, so pasting "12-34-56" with a length of 4 stores
     * "1234".
     */
    fun onCodeChanged(value: String) {
        val digits = value.filter { it.isDigit() }
        code = digits.take(verificationCodeLength)
        error = null
    }

    fun onFirstNameChanged(value: String) {
        firstName = value.take(30)
        error = null
    }

    fun onLastNameChanged(value: String) {
        lastName = value.take(30)
        error = null
    }

    fun onPrivacyPolicyAcceptanceChanged(value: Boolean) {
        privacyPolicyAccepted = value
        error = null
    }

    fun onSendCodeClicked() {
        requestVerification(forceOutgoingCall = false)
    }

    fun onOutgoingCallVerificationClicked() {
        requestVerification(forceOutgoingCall = true)
    }

    /**
     * Stops any running poll before launching, so the previous attempt's loop ends.
     * forceOutgoingCall is only passed to the server, and the branch below follows the type that
     * comes back.
     */
    private fun requestVerification(forceOutgoingCall: Boolean) {
        if (!isPhoneSupported) {
            error = "Поддерживаются только российские мобильные номера"
            return
        }

        isLoading = true
        error = null
        stopOutgoingCallPolling()
        scope.launch {
            try {
                val response = api.sendCode(phone, forceOutgoingCall)

                if (response.type == VerificationType.OutgoingCall) {
                    val verificationId = response.verificationId
                    val callPhone = response.callPhone
                    val callPhonePretty = response.callPhonePretty
                    // The id drives polling, callPhone feeds outgoingCallUri, and the pretty form
                    // is shown to the user. If any is missing, the step and the type stay as they
                    // were.
                    if (
                        verificationId.isNullOrBlank() ||
                        callPhone.isNullOrBlank() ||
                        callPhonePretty.isNullOrBlank()
                    ) {
                        code = ""
                        clearOutgoingCallState()
                        error = "Сервер вернул неполные данные для звонка"
                        return@launch
                    }

                    code = ""
                    outgoingCallVerificationId = verificationId
                    outgoingCallPhone = callPhone
                    outgoingCallPhonePretty = callPhonePretty
                    // The type changes only with the step, so a rejected reply keeps the current one.
                    verificationType = response.type
                    step = LoginStep.Verification
                    startOutgoingCallPolling(verificationId)
                } else {
                    // The length is checked only for non-outgoing types. A length of 6 is accepted
                    // and makes onCodeChanged keep six digits, while null, 0 or 9 leave the step
                    // and the current length unchanged.
                    val serverCodeLength = response.length
                    if (serverCodeLength == null || serverCodeLength !in MinCodeLength..MaxCodeLength) {
                        code = ""
                        error = "Сервер вернул некорректную длину кода"
                        return@launch
                    }

                    code = ""
                    verificationCodeLength = serverCodeLength
                    clearOutgoingCallState()
                    verificationType = response.type
                    step = LoginStep.Verification
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: AuthApiResponseException) {
                error = "Сервер вернул некорректный ответ. Попробуйте ещё раз"
            } catch (_: AuthApiException) {
                error = "Не удалось начать подтверждение. Попробуйте ещё раз"
            } catch (_: Exception) {
                error = "Нет связи с сервером. Проверьте интернет"
            } finally {
                isLoading = false
            }
        }
    }

    fun onLoginClicked() {
        // Outgoing-call verification finishes only through polling, so a typed code is ignored in
        // that mode.
        if (verificationType == VerificationType.OutgoingCall) return
        val expectedCodeLength = verificationCodeLength
        if (code.length != expectedCodeLength) {
            error = "Введите код из $expectedCodeLength цифр"
            return
        }
        isLoading = true
        error = null
        scope.launch {
            try {
                val response = api.verifyCode(phone, code)
                completeAuthentication(response)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                error = "Код неверный или уже истёк"
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * Checks run in order: last name, then first name, then policy consent, and only the first
     * failure's message is shown. Names are trimmed for the request, but the stored fields keep
     * the raw input until the server replies.
     */
    fun onSaveProfileClicked() {
        val requestFirstName = firstName.trim()
        val requestLastName = lastName.trim()
        if (requestLastName.isEmpty()) {
            error = "Введите фамилию"
            return
        }
        if (requestFirstName.isEmpty()) {
            error = "Введите имя"
            return
        }
        if (!privacyPolicyAccepted) {
            error = "Ознакомьтесь с политикой конфиденциальности"
            return
        }

        // These exist only after completeAuthentication chose the Profile path; after reset they
        // are null and the user must log in again.
        val accessToken = pendingAccessToken
        val refreshToken = pendingRefreshToken
        if (accessToken == null || refreshToken == null) {
            error = "Сессия истекла. Войдите ещё раз"
            return
        }

        isLoading = true
        error = null
        scope.launch {
            try {
                val user = api.updateProfile(
                    accessToken,
                    requestFirstName,
                    requestLastName,
                    privacyPolicyAccepted = true,
                )
                // Tokens are persisted only when the server confirms the profile is complete. The
                // pending tokens stay set either way, so a failed save can be retried.
                if (user.hasCompletedProfile) {
                    firstName = user.firstName ?: ""
                    lastName = user.lastName ?: ""
                    tokenStorage.saveTokens(accessToken, refreshToken)
                } else {
                    error = "Не удалось сохранить профиль"
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                error = "Не удалось сохранить профиль. Попробуйте ещё раз"
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * Returns to phone entry while keeping the phone, the names and any pending tokens; reset
     * clears those as well.
     */
    fun onChangePhoneClicked() {
        stopOutgoingCallPolling()
        step = LoginStep.Phone
        code = ""
        verificationType = null
        verificationCodeLength = DefaultCodeLength
        clearOutgoingCallState()
        error = null
    }

    /**
     * Stops polling first, so a running loop cannot write state after the fields are cleared.
     */
    fun reset() {
        stopOutgoingCallPolling()
        phone = ""
        code = ""
        verificationType = null
        verificationCodeLength = DefaultCodeLength
        firstName = ""
        lastName = ""
        privacyPolicyAccepted = false
        step = LoginStep.Phone
        isLoading = false
        error = null
        pendingAccessToken = null
        pendingRefreshToken = null
        clearOutgoingCallState()
    }

    /**
     * Each iteration waits, then queries status. Pending updates the received flag and repeats.
     * Expired and Verified end the loop. A failed request shows a message and is retried after the
     * next interval. On Verified without auth, the loop ends but isConfirmingOutgoingCall keeps
     * its last value.
     */
    private fun startOutgoingCallPolling(verificationId: String) {
        isAwaitingOutgoingCall = true
        outgoingCallStatusJob = scope.launch {
            while (isActive && outgoingCallVerificationId == verificationId) {
                delay(outgoingCallPollIntervalMillis)
                try {
                    val response = api.checkOutgoingCall(verificationId)
                    when (response.status) {
                        OutgoingCallStatus.Pending -> {
                            isConfirmingOutgoingCall = response.callReceived
                            error = null
                        }
                        OutgoingCallStatus.Expired -> {
                            isAwaitingOutgoingCall = false
                            isConfirmingOutgoingCall = false
                            error = "Время ожидания звонка истекло. Получите новый номер"
                            return@launch
                        }
                        OutgoingCallStatus.Verified -> {
                            val verifiedAuth = response.auth
                            if (verifiedAuth == null) {
                                isAwaitingOutgoingCall = false
                                error = "Сервер не вернул данные авторизации"
                                return@launch
                            }
                            isAwaitingOutgoingCall = false
                            isConfirmingOutgoingCall = false
                            error = null
                            completeAuthentication(verifiedAuth)
                            return@launch
                        }
                    }
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    error = "Не удалось проверить звонок. Повторяем попытку"
                }
            }
        }
    }

    /**
     * Cancels the job but keeps the verification id and call numbers, so the displayed number
     * survives. clearOutgoingCallState is what removes those.
     */
    private fun stopOutgoingCallPolling() {
        outgoingCallStatusJob?.cancel()
        outgoingCallStatusJob = null
        isAwaitingOutgoingCall = false
        isConfirmingOutgoingCall = false
    }

    /**
     * Nulling the id also makes any uncancelled polling loop fail its id check and stop.
     */
    private fun clearOutgoingCallState() {
        outgoingCallVerificationId = null
        outgoingCallPhone = ""
        outgoingCallPhonePretty = ""
        isAwaitingOutgoingCall = false
        isConfirmingOutgoingCall = false
    }

    /**
     * Shared by the typed-code path and the polling path, so both reach the same outcome for
     * complete and incomplete profiles. Names are copied so that the Profile step opens with
     * whatever the server already has.
     */
    private fun completeAuthentication(authResponse: AuthResponse) {
        if (authResponse.user.hasCompletedProfile) {
            tokenStorage.saveTokens(authResponse.access, authResponse.refresh)
        } else {
            pendingAccessToken = authResponse.access
            pendingRefreshToken = authResponse.refresh
            firstName = authResponse.user.firstName ?: ""
            lastName = authResponse.user.lastName ?: ""
            step = LoginStep.Profile
        }
    }

    /**
     * MinCodeLength and MaxCodeLength bound only server-sent lengths. RussianPhoneLength is the
     * digit count outgoingCallUri requires, including the leading 7 or 8.
     */
    private companion object {
        const val DefaultCodeLength = 4
        const val MinCodeLength = 1
        const val MaxCodeLength = 8
        const val RussianPhoneLength = 11
    }
}
