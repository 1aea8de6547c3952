/*
 * Builds the app's Ktor HTTP client, where every request is resolved against a base URL, sent as
 * JSON, bounded by timeouts, logged and given bearer tokens read from TokenStorage. The Auth
 * plugin loads the token pair from storage. When a request is rejected, it refreshes the pair with
 * a POST to users/refresh. It sends no token to a fixed set of public endpoints. After building
 * the client, create registers a storage listener that drops the plugin's cached tokens, so the
 * next request loads them again from storage.
 */
package ru.telrerex.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.SIMPLE
import io.ktor.client.plugins.plugin
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodedPath
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException
import ru.telrerex.app.core.TokenStorage

object HttpClientFactory {
    /**
     * Connect phase limit; the whole request and socket inactivity share the longer limit below.
     */
    private const val CONNECT_TIMEOUT_MILLIS = 7_000L
    private const val REQUEST_TIMEOUT_MILLIS = 15_000L

    fun create(
        tokenStorage: TokenStorage,
        baseUrl: String,
        engine: HttpClientEngine? = null,
    ): HttpClient {
        // A caller-supplied engine lets platform code tune the transport, and without one Ktor
        // picks its default engine.
        val client = if (engine != null) {
            HttpClient(engine) {
                configure(tokenStorage, baseUrl)
            }
        } else {
            HttpClient {
                configure(tokenStorage, baseUrl)
            }
        }
        // При смене токенов сбрасываем кэш bearer-провайдеров, чтобы `loadTokens`
        // прочитал свежие токены из хранилища.
        tokenStorage.setOnTokensChangedListener {
            // The listener captures the finished client, and clearToken forces loadTokens to run
            // again before the next authorized request.
            client.plugin(Auth).providers.filterIsInstance<BearerAuthProvider>().forEach { it.clearToken() }
        }
        return client
    }

    private fun HttpClientConfig<*>.configure(tokenStorage: TokenStorage, baseUrl: String) {
        install(DefaultRequest) {
            // Relative paths such as "users/refresh" used below are resolved against this base
            // URL.
            url(baseUrl)
            contentType(ContentType.Application.Json)
        }
        install(HttpTimeout) {
            connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS
            requestTimeoutMillis = REQUEST_TIMEOUT_MILLIS
            socketTimeoutMillis = REQUEST_TIMEOUT_MILLIS
        }
        install(ContentNegotiation) {
            json(Json {
                // Unknown response fields are skipped instead of failing decoding, so extra server
                // fields don't break the models.
                ignoreUnknownKeys = true
                prettyPrint = true
                isLenient = true
            })
        }
        install(Logging) {
            level = LogLevel.INFO
            logger = Logger.SIMPLE
        }
        install(Auth) {
            bearer {
                loadTokens {
                    val accessToken = tokenStorage.accessToken
                    val refreshToken = tokenStorage.refreshToken
                    // Both tokens must be stored, and returning null means requests go out without
                    // an Authorization header.
                    if (accessToken != null && refreshToken != null) {
                        BearerTokens(accessToken = accessToken, refreshToken = refreshToken)
                    } else {
                        null
                    }
                }
                refreshTokens {
                    val refreshToken = tokenStorage.refreshToken
                    if (refreshToken == null) {
                        // Without a refresh token the refresh fails, and the caller receives the
                        // original rejected response.
                        return@refreshTokens null
                    }
                    try {
                        val response = client.post("users/refresh") {
                            setBody(RefreshRequest(refreshToken))
                            // Marks this call so the Auth plugin does not try to refresh on its
                            // own 401 and recurse, which sendWithoutRequest checks below.
                            markAsRefreshTokenRequest()
                        }
                        val body = if (response.status.isSuccess()) {
                            response.body<RefreshResponse>()
                        } else {
                            null
                        }
                        // Токены уже обновлены другим запросом — берём сохранённые.
                        if (tokenStorage.refreshToken != refreshToken) {
                            val fresh = tokenStorage.accessToken
                            val freshRefresh = tokenStorage.refreshToken
                            if (fresh != null && freshRefresh != null) {
                                BearerTokens(accessToken = fresh, refreshToken = freshRefresh)
                            } else {
                                null
                            }
                        } else if (body != null) {
                            // New tokens are saved before they are returned, so storage and the
                            // plugin cache hold the same pair.
                            tokenStorage.saveTokens(
                                access = body.accessToken,
                                refresh = body.refreshToken,
                            )
                            BearerTokens(
                                accessToken = body.accessToken,
                                refreshToken = body.refreshToken,
                            )
                        } else if (response.status == HttpStatusCode.Unauthorized || response.status == HttpStatusCode.Forbidden) {
                            // A 401 or 403 means the refresh token itself was rejected, so storage
                            // is wiped and later loadTokens calls return null. Other failure
                            // statuses keep the stored tokens.
                            tokenStorage.clear()
                            null
                        } else {
                            null
                        }
                    } catch (error: CancellationException) {
                        // Coroutine cancellation is rethrown so it is not swallowed by the generic
                        // catch below.
                        throw error
                    } catch (error: Exception) {
                        // Network or decoding errors count as a failed refresh, and the stored
                        // tokens are left untouched.
                        null
                    }
                }
                // Бэк-эндпоинты, которые не должны получать авторизационный токен.
                sendWithoutRequest { request ->
                    if (request.attributes.contains(Auth.AuthCircuitBreaker)) {
                        // The refresh call itself never gets the old token attached up front.
                        return@sendWithoutRequest false
                    }
                    val path = request.url.encodedPath
                    // Returns true to attach the token before any 401 arrives. For example, a path
                    // ending in "users/send-code" gives false, so that request goes out without a
                    // header.
                    !path.endsWith("users/send-code") &&
                        !path.endsWith("users/verify-code") &&
                        !path.endsWith("users/outgoing-call/status") &&
                        !path.endsWith("users/refresh") &&
                        !path.endsWith("app/version")
                }
            }
        }
    }
}
