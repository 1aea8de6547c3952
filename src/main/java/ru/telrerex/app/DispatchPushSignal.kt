/*
 * Hands a push call signal to telephony when present; a null signal is ignored.
 */
package ru.telrerex.app

import ru.telrerex.app.features.call.PushCallSignal
import ru.telrerex.app.features.call.TelephonyController

internal fun dispatchPushSignal(pushCallSignal: PushCallSignal?, telephonyController: TelephonyController) {
    pushCallSignal?.let(telephonyController::handlePushSignal)
}
