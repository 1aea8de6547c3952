package ru.telrerex.app.features.home

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlin.time.Instant

/*
 * Calls that fetch camera and intercom recordings, open a door, and start a
 * test call over the HTTP client.
 */
class HomeApi(private val client: HttpClient) {

    suspend fun getCameraRecordings(
        id: Long,
        startMillis: Long,
        endMillis: Long,
    ): List<RecordingSpanDto> = client.get("cameras/$id/recordings") {
        // Millis are sent as ISO-8601 UTC text, e.g. 0 becomes "1970-01-01T00:00:00Z".
        parameter("start", Instant.fromEpochMilliseconds(startMillis).toString())
        parameter("end", Instant.fromEpochMilliseconds(endMillis).toString())
        // A non-2xx status throws here rather than being decoded as a recording list.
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
            // object_id is omitted entirely when null.
            objectId?.let { parameter("object_id", it.toString()) }
        }
        // Only 200 or 204 count as opened, so any other 2xx status, such as 202, returns false.
        return response.status == HttpStatusCode.OK || response.status == HttpStatusCode.NoContent
    }

    suspend fun startTestCall(id: Long): Boolean {
        val response = client.post("intercoms/$id/test-call")
        // Any 2xx status counts as started.
        return response.status.isSuccess()
    }
}
