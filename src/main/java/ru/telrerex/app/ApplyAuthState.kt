/*
 * Applies an auth change to the controllers: telephony runs only while signed in, and signing out
 * also clears cached snapshots and resets login and home state.
 */
package ru.telrerex.app

import ru.telrerex.app.features.call.TelephonyController
import ru.telrerex.app.features.home.HomeController
import ru.telrerex.app.features.home.SnapshotPreviewRepository
import ru.telrerex.app.features.login.LoginController

internal fun applyAuthState(
    telephonyController: TelephonyController,
    snapshotRepository: SnapshotPreviewRepository,
    loginController: LoginController,
    homeController: HomeController,
    isAuthenticated: Boolean,
) {
    if (isAuthenticated) {
        telephonyController.start()
    } else {
        telephonyController.stop()
    }

    // Sign-in leaves all screen state as it is; only sign-out resets it.
    if (!isAuthenticated) {
        snapshotRepository.clear()
        loginController.reset()
        homeController.reset()
    }
}
