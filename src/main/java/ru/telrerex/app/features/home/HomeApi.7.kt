package ru.telrerex.app.features.home

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess

class HomeApi(private val client: HttpClient) {
    suspend fun getInvites(): List<ApartmentInviteDto> = client.get("locations/invites").body()

    /**
     * Returns only whether the status is 2xx; the response body is never read.
     */
    suspend fun acceptInvite(inviteId: Long): Boolean =
        client.post("locations/invites/$inviteId/accept").status.isSuccess()

    suspend fun declineInvite(inviteId: Long): Boolean =
        client.post("locations/invites/$inviteId/decline").status.isSuccess()

    suspend fun startAccountDeletionVerification(): AccountDeletionVerificationResponse =
        client.post("users/me/deletion-verification").body()

    /**
     * The id returned by the start call is sent in the body, not the path.
     */
    suspend fun checkAccountDeletionVerification(verificationId: String): AccountDeletionStatusResponse =
        client.post("users/me/deletion-verification/status") {
            setBody(AccountDeletionVerificationRequest(verificationId))
        }.body()

    suspend fun cancelAccountDeletionVerification(verificationId: String) {
        // The response status is discarded here, so a rejected cancel is not reported to the
        // caller.
        client.delete("users/me/deletion-verification") {
            setBody(AccountDeletionVerificationRequest(verificationId))
        }
    }
}
