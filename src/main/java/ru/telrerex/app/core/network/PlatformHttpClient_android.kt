/*
 * Creates the Android client on an OkHttp engine that speaks only HTTP/1.1, retries failed
 * connections and keeps no idle connections, then hands it to HttpClientFactory.create for the
 * shared plugins and token handling.
 */
package ru.telrerex.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Protocol
import ru.telrerex.app.core.TokenStorage

fun createPlatformHttpClient(
    tokenStorage: TokenStorage,
    baseUrl: String,
): HttpClient {
    val engine = OkHttp.create {
        config {
            retryOnConnectionFailure(true)
            protocols(listOf(Protocol.HTTP_1_1))
            // Не держим idle-соединения.
            connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        }
    }
    return HttpClientFactory.create(tokenStorage, baseUrl, engine)
}
