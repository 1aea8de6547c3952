/*
 * Asks the telephony controller to refresh its push token.
 */
package ru.telrerex.app

import ru.telrerex.app.features.call.TelephonyController

internal fun refreshTelephonyPushToken(telephonyController: TelephonyController) {
    telephonyController.refreshPushToken()
}
