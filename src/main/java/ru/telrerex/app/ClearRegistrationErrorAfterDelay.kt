/*
 * Waits five seconds, then asks telephony to clear that exact registration error; a null error
 * does nothing.
 */
package ru.telrerex.app

import kotlinx.coroutines.delay
import ru.telrerex.app.features.call.TelephonyController

internal suspend fun clearRegistrationErrorAfterDelay(registrationError: String?, telephonyController: TelephonyController) {
    if (registrationError != null) {
        delay(5_000)
        telephonyController.clearRegistrationError(registrationError)
    }
}
