package ru.telrerex.app.core

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/** Asks the backend for the status of the given app version; null on any failure. */
class AppVersionApi(private val client: HttpClient) {

    suspend fun check(version: String): AppVersionStatus? = try {
        val response = client.get("app/version") {
            parameter("version", version)
        }
        // A non-2xx status yields null, the same as a network or parsing failure.
        if (!response.status.isSuccess()) null else response.body<AppVersionStatus>()
    } catch (e: CancellationException) {
        // Rethrown so the generic catch below does not swallow coroutine cancellation.
        throw e
    } catch (e: Exception) {
        null
    }
}
