package ru.telrerex.app.features.login

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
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

/**
 * Each call throws AuthApiException for a non-2xx status and AuthApiResponseException when a 2xx
 * body can't be read into the expected type.
 */
class AuthApi(private val client: HttpClient) {

    suspend fun sendCode(phone: String, forceOutgoingCall: Boolean = false): SendCodeResponse {
        val response = client.post("users/send-code") {
            contentType(ContentType.Application.Json)
            setBody(SendCodeRequest(phone = phone, forceOutgoingCall = forceOutgoingCall))
        }
        // The status is checked before decoding, so an error body is kept as raw text rather than
        // being parsed as the success type.
        if (!response.status.isSuccess()) {
            throw AuthApiException(response.status.value, response.bodyAsText())
        }

        return try {
            response.body<SendCodeResponse>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw AuthApiResponseException(e)
        }
    }

    suspend fun checkOutgoingCall(verificationId: String): OutgoingCallStatusResponse {
        val response = client.post("users/outgoing-call/status") {
            contentType(ContentType.Application.Json)
            setBody(OutgoingCallStatusRequest(verificationId = verificationId))
        }
        if (!response.status.isSuccess()) {
            throw AuthApiException(response.status.value, response.bodyAsText())
        }

        return try {
            response.body<OutgoingCallStatusResponse>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw AuthApiResponseException(e)
        }
    }

    suspend fun verifyCode(phone: String, code: String): AuthResponse {
        val response = client.post("users/verify-code") {
            contentType(ContentType.Application.Json)
            setBody(VerifyCodeRequest(phone = phone, code = code))
        }
        if (!response.status.isSuccess()) {
            throw AuthApiException(response.status.value, response.bodyAsText())
        }

        return try {
            response.body<AuthResponse>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw AuthApiResponseException(e)
        }
    }

    suspend fun updateProfile(
        accessToken: String,
        firstName: String,
        lastName: String,
        privacyPolicyAccepted: Boolean
    ): UserDto {
        val response = client.patch("users/me") {
            // Only this endpoint sends the access token.
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(UpdateProfileRequest(firstName = firstName, lastName = lastName, privacyPolicyAccepted = privacyPolicyAccepted))
        }
        if (!response.status.isSuccess()) {
            throw AuthApiException(response.status.value, response.bodyAsText())
        }

        return try {
            response.body<UserDto>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw AuthApiResponseException(e)
        }
    }
}
