package ru.telrerex.app.features.home

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlin.time.Instant

class HomeApi(private val client: HttpClient) {
    // Pages backwards with before_id until a page comes back shorter than the limit.
    suspend fun getVideoEvents(
        startMillis: Long,
        endMillis: Long,
        intercomId: Long?,
        cameraId: Long?,
    ): List<EventDto> {
        val items = mutableListOf<EventDto>()
        var beforeId: Long? = null
        do {
            val page = client.get("portal/events") {
                // Instant.toString gives ISO-8601 UTC; for example, 0 becomes
                // 1970-01-01T00:00:00Z.
                parameter("start", Instant.fromEpochMilliseconds(startMillis).toString())
                parameter("end", Instant.fromEpochMilliseconds(endMillis).toString())
                parameter("limit", 100)
                if (intercomId != null) parameter("intercom_id", intercomId)
                if (cameraId != null) parameter("camera_id", cameraId)
                beforeId?.let { parameter("before_id", it) }
                // Non-2xx responses throw, so a failure on any page discards the items already
                // collected.
                expectSuccess = true
            }.body<EventsDto>().items
            items += page
            // The last item's id becomes the cursor. When the total is a multiple of 100, one more
            // request returns an empty page, which ends the loop.
            beforeId = page.lastOrNull()?.id
        } while (page.size == 100)
        return items
    }

    suspend fun getSupport(afterId: Long): List<SupportMessageDto> =
        client.get("portal/support") {
            parameter("after_id", afterId)
        }.body()

    suspend fun readSupport(messageIds: List<Long>): SupportReadResult =
        client.post("portal/support/read") {
            setBody(SupportReadRequest(messageIds))
            expectSuccess = true
        }.body()
}
