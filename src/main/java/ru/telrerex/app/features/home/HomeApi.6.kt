package ru.telrerex.app.features.home

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess
import ru.telrerex.app.features.login.UserDto

class HomeApi internal constructor(private val client: HttpClient) {
    suspend fun loadLocations(): List<LocationDto> =
        client.get("locations/list").body()

    suspend fun updateProfile(
        firstName: String,
        lastName: String,
        avatarKey: String,
    ): UserDto =
        client.patch("users/me") {
            setBody(UpdateHomeProfileRequest(firstName, lastName, avatarKey))
        }.body()

    suspend fun inviteResident(
        apartmentId: Long,
        phone: String,
        role: String,
    ): Boolean {
        // The outcome is reduced to whether the status is 2xx; the response body is never read.
        val response = client.post("locations/invite") {
            setBody(InviteResidentRequest(apartmentId, phone, role))
        }
        return response.status.isSuccess()
    }

    /**
     * A non-2xx status comes back only as false, so callers cannot tell which error occurred.
     */
    suspend fun removeResident(residentId: Long): Boolean {
        val response = client.delete("locations/residents/$residentId")
        return response.status.isSuccess()
    }

    /**
     * Uses the same 2xx-only check as removeResident, keyed by invite id.
     */
    suspend fun cancelInvite(inviteId: Long): Boolean {
        val response = client.delete("locations/invites/$inviteId")
        return response.status.isSuccess()
    }
}
