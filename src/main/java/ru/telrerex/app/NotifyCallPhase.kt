/*
 * Reports telephony's current call phase to the callback once, when called.
 */
package ru.telrerex.app

import ru.telrerex.app.features.call.CallPhase
import ru.telrerex.app.features.call.TelephonyController

internal fun notifyCallPhase(
    onCallPhaseChanged: (CallPhase) -> Unit,
    telephonyController: TelephonyController,
) {
    onCallPhaseChanged(telephonyController.state.phase)
}
