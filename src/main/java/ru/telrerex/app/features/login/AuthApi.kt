package ru.telrerex.app.features.login

import io.ktor.client.call.bodyNullable
import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfoImpl
import java.util.concurrent.CancellationException
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
private suspend inline fun <reified T> HttpResponse.decodeBody(): T {
    return try {
        // Built from the reified type so generic arguments survive decoding.
        val typeInfo = typeInfoImpl(typeOf<T>().javaType, T::class, null)
        @Suppress("UNCHECKED_CAST")
        call.bodyNullable(typeInfo) as T
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (cause: Exception) {
        throw AuthApiResponseException(cause)
    }
}
