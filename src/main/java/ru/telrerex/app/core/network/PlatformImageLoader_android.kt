/*
 * Builds the Coil image loader on its own OkHttpClient, separate from the Ktor client. Its
 * interceptor adds the current access token to every image request.
 */
package ru.telrerex.app.core.network

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.Uri
import coil3.annotation.ExperimentalCoilApi
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import io.ktor.client.HttpClient
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import ru.telrerex.app.core.TokenStorage

@OptIn(ExperimentalCoilApi::class)
fun createPlatformImageLoader(
    context: PlatformContext,
    httpClient: HttpClient,
    tokenStorage: TokenStorage,
): ImageLoader {
    val okHttpClient = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        // Подставляем текущий access-токен в запросы изображений.
        .addInterceptor { chain ->
            val token = tokenStorage.accessToken
            // With no stored token, the request is sent unchanged.
            val request = if (token == null) {
                chain.request()
            } else {
                chain.request().newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build()
            }
            chain.proceed(request)
        }
        .build()
    return ImageLoader.Builder(context)
        .components {
            // The factory always returns the same client, so every Uri image load shares its
            // interceptor and timeouts.
            add(OkHttpNetworkFetcherFactory(callFactory = { okHttpClient }), Uri::class)
        }
        .build()
}
