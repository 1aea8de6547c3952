/*
 * Wraps the HTTP client for device registration, call lookup and decline, intercom lookup and door
 * opening. Registration and unregistration share one companion mutex, so they never run at the
 * same time. Registration first waits for any logout job held in the shared state flow.
 * Unregistration sends its own bearer token and throws if the status is not a success.
 */
package ru.telrerex.app.features.call

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ru.telrerex.app.features.home.IntercomDto

class TelephonyApi(private val client: HttpClient) {
    suspend fun registerDevice(request: RegisterDeviceRequest): SipDeviceDto {
        // Waits before taking the lock, so a running logout job finishes before registration
        // starts.
        awaitLogout()
        deviceUpdates.withLock {
            return client.post("devices/register") { setBody(request) }.body()
        }
    }

    suspend fun unregisterDevice(installationId: String, accessToken: String) {
        deviceUpdates.withLock {
            val response = client.post("devices/unregister") {
                bearerAuth(accessToken)
                // Keeps the auth plugin from refreshing tokens for this request
                attributes.put(Auth.AuthCircuitBreaker, Unit)
                setBody(DeviceIdentityRequest(installationId))
            }
            // check throws IllegalStateException on any non-2xx status, and withLock still
            // releases the mutex.
            check(response.status.isSuccess()) { "Unable to unregister device" }
        }
    }

    suspend fun getCall(callId: Long): CallDto = client.get("telephony/calls/$callId").body()

    suspend fun declineCall(callId: Long) {
        client.post("telephony/calls/$callId/decline")
    }

    suspend fun getIntercom(intercomId: Long): IntercomDto =
        client.get("intercoms/$intercomId").body()

    suspend fun openDoor(intercomId: Long, objectId: Long? = null): Boolean {
        val response = client.put("intercoms/$intercomId/open") {
            objectId?.let { parameter("object_id", it) }
        }
        // Only 200 and 204 count as opened, so another 2xx code such as 202 returns false.
        return response.status == HttpStatusCode.OK || response.status == HttpStatusCode.NoContent
    }

    companion object {
        /**
         * Holds the current logout job, and null means none is pending, so awaitLogout returns at
         * once.
         */
        internal val pendingLogout = MutableStateFlow<Job?>(null)
        private val deviceUpdates = Mutex()

        /**
         * Suspends until a pending logout, if any, has finished.
         */
        suspend fun awaitLogout() {
            pendingLogout.value?.join()
        }
    }
}
