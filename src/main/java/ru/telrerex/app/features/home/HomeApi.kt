package ru.telrerex.app.features.home

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.setBody

class HomeApi(private val client: HttpClient) {
    suspend fun getAddressCatalog(search: String?): List<AddressCatalogHouse> =
        client.get("locations/catalog") {
            // A null search is left out of the query, so only the limit of 50 applies.
            parameter("search", search)
            parameter("limit", 50)
            // A non-2xx response throws here rather than being parsed as a list.
            expectSuccess = true
        }.body()

    suspend fun getObjects(): List<ObjectDto> = client.get("portal/objects").body()

    suspend fun updateObject(id: Long, update: ObjectUpdateDto) {
        client.patch("portal/objects/$id") {
            setBody(update)
            // A failed update throws, since the response is never read.
            expectSuccess = true
        }
    }

    suspend fun getEvents(objectId: Long?, beforeId: Long?): EventsDto =
        client.get("portal/events") {
            if (objectId != null) parameter("object_id", objectId)
            if (beforeId != null) parameter("before_id", beforeId)
        }.body()

    suspend fun getEvent(id: Long): EventDto =
        client.get("portal/events/$id").body()
}
