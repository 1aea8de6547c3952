package ru.telrerex.app.features.home

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

// Requests that fetch the intercom and camera lists and a single intercom or
// camera by id.
class HomeApi(
    private val client: HttpClient
) {

    suspend fun getIntercoms(): List<IntercomDto> {
        // Relative path: the client needs a base URL and content negotiation configured, or body()
        // cannot decode the list.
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

}
