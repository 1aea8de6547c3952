/*
 * Asks the version API about the app version and stores the result; a null version or null answer
 * keeps the previous status.
 */
package ru.telrerex.app

import androidx.compose.runtime.MutableState
import ru.telrerex.app.core.AppVersionApi
import ru.telrerex.app.core.AppVersionStatus

internal suspend fun checkAppVersion(
    appVersion: String?,
    versionApi: AppVersionApi,
    versionStatus: MutableState<AppVersionStatus?>,
) {
    val version = appVersion ?: return
    val status = versionApi.check(version) ?: return
    versionStatus.value = status
}
