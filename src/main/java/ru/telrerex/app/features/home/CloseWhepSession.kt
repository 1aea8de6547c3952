/*
 * Delegates closing a WHEP session to the client's closeSession call.
 */
package ru.telrerex.app.features.home

internal suspend fun closeWhepSession(
    client: WhepClient,
    resourceUrl: String,
    accessToken: String,
) {
    client.closeSession(resourceUrl, accessToken)
}
