/*
 * Closes a WHEP session within SessionCleanupTimeoutMillis and returns any failure, including the
 * timeout, as a failed Result instead of throwing it.
 */
package ru.telrerex.app.features.home

import kotlinx.coroutines.withTimeout

internal suspend fun closeWhepSessionWithTimeout(
    client: WhepClient,
    resourceUrl: String,
    accessToken: String,
): Result<Unit> {
    return runCatching {
        withTimeout(timeMillis = SessionCleanupTimeoutMillis) {
            closeWhepSession(client, resourceUrl, accessToken)
        }
    }
}
