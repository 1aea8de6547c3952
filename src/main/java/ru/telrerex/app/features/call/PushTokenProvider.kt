/*
 * Supplies a device push token; retrieval may fail with an IOException.
 */
package ru.telrerex.app.features.call

import java.io.IOException

interface PushTokenProvider {
    @Throws(IOException::class)
    suspend fun getToken(): String

    /** Does nothing by default. */
    suspend fun deleteToken() = Unit
}
