/*
 * Wraps the injected Ktor HttpClient in suspend calls for the home feature's server endpoints:
 * objects, events, support, legal documents, connection requests, intercoms, cameras, recordings,
 * residents, invites, account deletion and payments. Each method sends one request to a relative
 * path, and most decode the response into a DTO with body(). Failures surface in three ways: calls
 * that set expectSuccess throw on a non-2xx status, several calls return a Boolean taken from the
 * status, and createCheckout throws CheckoutException. Apart from the client, the class keeps no
 * state.
 */
package ru.telrerex.app.features.home

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlin.time.Instant
import ru.telrerex.app.features.login.UserDto

class HomeApi(private val client: HttpClient) {
    suspend fun getAddressCatalog(search: String?): List<AddressCatalogHouse> =
        client.get("locations/catalog") {
            // Ktor's parameter() skips null values, so a null search sends no search parameter at
            // all.
            parameter("search", search)
            parameter("limit", 50)
            // With expectSuccess set, a non-2xx status throws instead of being decoded as a
            // catalog list.
            expectSuccess = true
        }.body()

    /**
     * No expectSuccess is set here, so an error status is handled according to the client's
     * default setting.
     */
    suspend fun getObjects(): List<ObjectDto> = client.get("portal/objects").body()

    suspend fun updateObject(id: Long, update: ObjectUpdateDto) {
        client.patch("portal/objects/$id") {
            setBody(update)
            expectSuccess = true
        }
    }

    /**
     * Each filter is added only when it is non-null, so getEvents(null, null) requests the
     * unfiltered first page.
     */
    suspend fun getEvents(objectId: Long?, beforeId: Long?): EventsDto =
        client.get("portal/events") {
            if (objectId != null) parameter("object_id", objectId)
            if (beforeId != null) parameter("before_id", beforeId)
        }.body()

    suspend fun getEvent(id: Long): EventDto =
        client.get("portal/events/$id").body()

    // Pages backwards with before_id until a page comes back shorter than the limit.
    suspend fun getVideoEvents(
        startMillis: Long,
        endMillis: Long,
        intercomId: Long?,
        cameraId: Long?,
    ): List<EventDto> {
        // Collects every page, so memory grows with the number of matching events in the window.
        val items = mutableListOf<EventDto>()
        var beforeId: Long? = null
        do {
            val page = client.get("portal/events") {
                // Both window bounds are sent as ISO-8601 strings built from epoch milliseconds.
                parameter("start", Instant.fromEpochMilliseconds(startMillis).toString())
                parameter("end", Instant.fromEpochMilliseconds(endMillis).toString())
                // This page size must equal the 100 in the loop condition, or paging stops early
                // or never ends.
                parameter("limit", 100)
                if (intercomId != null) parameter("intercom_id", intercomId)
                if (cameraId != null) parameter("camera_id", cameraId)
                // The first request has no before_id, and each later request uses the id of the
                // previous page's last item.
                beforeId?.let { parameter("before_id", it) }
                expectSuccess = true
            }.body<EventsDto>().items
            items += page
            // Example: 250 events arrive as pages of 100, 100 and 50, so the loop stops after
            // three requests. With exactly 200 events, a third request returns an empty page,
            // beforeId becomes null and the size check ends the loop.
            beforeId = page.lastOrNull()?.id
        } while (page.size == 100)
        return items
    }

    suspend fun getSupport(afterId: Long): List<SupportMessageDto> =
        client.get("portal/support") {
            // after_id is always sent here, unlike the optional filters in getEvents.
            parameter("after_id", afterId)
        }.body()

    suspend fun readSupport(messageIds: List<Long>): SupportReadResult =
        client.post("portal/support/read") {
            // The ids are sent wrapped in a SupportReadRequest body, and an error status throws.
            setBody(SupportReadRequest(messageIds))
            expectSuccess = true
        }.body()

    // === Support / Legal / Connections ===

    suspend fun sendSupport(body: SupportMessageRequest): SupportMessageDto =
        client.post("portal/support") {
            setBody(body)
            expectSuccess = true
        }.body()

    suspend fun getLegalDocuments(): List<LegalDto> =
        client.get("portal/legal").body()

    suspend fun getConnectionRequests(): List<ConnectionRequestDto> =
        client.get("portal/connection-requests").body()

    suspend fun requestConnection(body: ConnectionRequestBody) {
        client.post("portal/connection-requests") {
            setBody(body)
            expectSuccess = true
        }
    }

    suspend fun getMe(): UserDto =
        client.get("users/me").body()

    // Requests that fetch the intercom and camera lists and a single intercom or
    // camera by id.
    suspend fun getIntercoms(): List<IntercomDto> {
        return client.get("intercoms/list").body()
    }

    suspend fun getCameras(): List<CameraDto> {
        return client.get("cameras/list").body()
    }

    suspend fun getIntercomInfo(id: Long): IntercomDto {
        return client.get("intercoms/$id").body()
    }

    suspend fun getCameraInfo(id: Long): CameraDto {
        return client.get("cameras/$id").body()
    }

    /*
     * Calls that fetch camera and intercom recordings, open a door, and start a
     * test call over the HTTP client.
     */
    suspend fun getCameraRecordings(
        id: Long,
        startMillis: Long,
        endMillis: Long,
    ): List<RecordingSpanDto> = client.get("cameras/$id/recordings") {
        parameter("start", Instant.fromEpochMilliseconds(startMillis).toString())
        parameter("end", Instant.fromEpochMilliseconds(endMillis).toString())
        expectSuccess = true
    }.body()

    suspend fun getIntercomRecordings(
        id: Long,
        startMillis: Long,
        endMillis: Long,
    ): List<RecordingSpanDto> = client.get("intercoms/$id/recordings") {
        parameter("start", Instant.fromEpochMilliseconds(startMillis).toString())
        parameter("end", Instant.fromEpochMilliseconds(endMillis).toString())
        expectSuccess = true
    }.body()

    suspend fun openDoor(id: Long, objectId: Long? = null): Boolean {
        val response = client.put("intercoms/$id/open") {
            // object_id is sent as a string, and only when a value is given.
            objectId?.let { parameter("object_id", it.toString()) }
        }
        // Only 200 and 204 count as opened, so another 2xx such as 202 returns false.
        // startTestCall accepts any 2xx.
        return response.status == HttpStatusCode.OK || response.status == HttpStatusCode.NoContent
    }

    suspend fun startTestCall(id: Long): Boolean {
        val response = client.post("intercoms/$id/test-call")
        return response.status.isSuccess()
    }

    suspend fun loadLocations(): List<LocationDto> =
        client.get("locations/list").body()

    suspend fun updateProfile(
        firstName: String,
        lastName: String,
        avatarKey: String,
    ): UserDto =
        client.patch("users/me") {
            // No expectSuccess is set, so an error response is decoded as a UserDto according to
            // the client's default handling.
            setBody(UpdateHomeProfileRequest(firstName, lastName, avatarKey))
        }.body()

    suspend fun inviteResident(
        apartmentId: Long,
        phone: String,
        role: String,
    ): Boolean {
        val response = client.post("locations/invite") {
            setBody(InviteResidentRequest(apartmentId, phone, role))
        }
        // HTTP error statuses become false, but exceptions thrown by the client itself are not
        // caught.
        return response.status.isSuccess()
    }

    suspend fun removeResident(residentId: Long): Boolean {
        val response = client.delete("locations/residents/$residentId")
        return response.status.isSuccess()
    }

    suspend fun cancelInvite(inviteId: Long): Boolean {
        val response = client.delete("locations/invites/$inviteId")
        return response.status.isSuccess()
    }

    suspend fun getInvites(): List<ApartmentInviteDto> = client.get("locations/invites").body()

    /**
     * Accept and decline return only whether the status was 2xx and decode no body.
     */
    suspend fun acceptInvite(inviteId: Long): Boolean =
        client.post("locations/invites/$inviteId/accept").status.isSuccess()

    suspend fun declineInvite(inviteId: Long): Boolean =
        client.post("locations/invites/$inviteId/decline").status.isSuccess()

    suspend fun startAccountDeletionVerification(): AccountDeletionVerificationResponse =
        client.post("users/me/deletion-verification").body()

    /**
     * Takes the id returned by startAccountDeletionVerification, and the same id is sent in the
     * body of the cancel and delete calls.
     */
    suspend fun checkAccountDeletionVerification(verificationId: String): AccountDeletionStatusResponse =
        client.post("users/me/deletion-verification/status") {
            setBody(AccountDeletionVerificationRequest(verificationId))
        }.body()

    suspend fun cancelAccountDeletionVerification(verificationId: String) {
        // This DELETE carries a body, and its response status is ignored.
        client.delete("users/me/deletion-verification") {
            setBody(AccountDeletionVerificationRequest(verificationId))
        }
    }

    suspend fun deleteAccount(verificationId: String): Boolean =
        client.delete("users/me") {
            // The account-deletion result is only whether the status was 2xx.
            setBody(AccountDeletionVerificationRequest(verificationId))
        }.status.isSuccess()

    suspend fun getBilling(): BillingDto = client.get("payments/billing").body()

    suspend fun createCheckout(serviceIds: List<Long>? = null): CheckoutResponse {
        // A null serviceIds is still wrapped in CheckoutRequest and sent.
        val response = client.post("payments/checkout") { setBody(CheckoutRequest(serviceIds)) }
        // Only a 2xx response is decoded as CheckoutResponse. Any other status goes on to the
        // error path below.
        if (response.status.isSuccess()) return response.body()
        // Use the server's error detail when it can be read, otherwise a generic message
        val detail = runCatching { response.body<CheckoutErrorResponse>().detail }
            .getOrDefault("Не удалось открыть оплату. Попробуйте ещё раз")
        throw CheckoutException(detail)
    }

    /**
     * Returns the status of the payment with the given id. No expectSuccess is set, so error
     * handling follows the client's default.
     */
    suspend fun getPaymentStatus(paymentId: Long): PaymentStatusDto = client.get("payments/$paymentId").body()
}
