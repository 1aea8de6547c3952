package ru.telrerex.app.features.home

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import ru.telrerex.app.features.login.UserDto

class HomeApi(private val client: HttpClient) {

    // === Support / Legal / Connections ===

    suspend fun sendSupport(body: SupportMessageRequest): SupportMessageDto =
        client.post("portal/support") {
            setBody(body)
            // expectSuccess makes a non-2xx reply throw rather than be decoded as
            // SupportMessageDto.
            expectSuccess = true
        }.body()

    /**
     * These GETs set no expectSuccess, so the client's setting governs errors.
     */
    suspend fun getLegalDocuments(): List<LegalDto> =
        client.get("portal/legal").body()

    suspend fun getConnectionRequests(): List<ConnectionRequestDto> =
        client.get("portal/connection-requests").body()

    /**
     * The reply body is discarded, so failure shows only as the exception from expectSuccess.
     */
    suspend fun requestConnection(body: ConnectionRequestBody) {
        client.post("portal/connection-requests") {
            setBody(body)
            expectSuccess = true
        }
    }

    suspend fun getMe(): UserDto =
        client.get("users/me").body()
}
