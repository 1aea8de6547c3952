/*
 * Call endpoints of the server stand-in (see StandInServer.kt): device registration for calls and
 * pushes (with the SIP account it made), the calls it holds, declining, and the intercom test call.
 * Answers are computed from ServerState.calls (CallState.kt) and the intercoms of ServerState.home.
 */
package standin.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import standin.sip.SipRegistrar

internal fun Route.callRoutes(state: ServerState) {
    val calls = state.calls
    val home = state.home

    post("devices/register") {
        val user = call.requireUser(state) ?: return@post
        val body = call.receiveJson()
        val installationId = body["installation_id"]?.jsonPrimitive?.contentOrNull
        val platform = body["platform"]?.jsonPrimitive?.contentOrNull
        if (installationId.isNullOrBlank() || platform.isNullOrBlank()) {
            return@post call.respondJson(buildJsonObject { put("detail", "installation_id and platform are required") }, HttpStatusCode.UnprocessableEntity)
        }
        val device = calls.register(user, installationId, platform, body["push_token"]?.jsonPrimitive?.contentOrNull, body.containsKey("push_token"))
        call.respondJson(buildJsonObject {
            put("id", device.id)
            put("installation_id", device.installationId)
            put("platform", device.platform)
            put("is_active", device.active)
            put("sip_username", device.sipUsername)
            put("sip_password", device.sipPassword)
            put("sip_host", SipRegistrar.HOST)
            put("sip_port", SipRegistrar.PORT)
            put("sip_transport", "UDP")
        })
    }
    post("devices/unregister") {
        val user = call.requireUser(state) ?: return@post
        val installationId = call.receiveJson()["installation_id"]?.jsonPrimitive?.contentOrNull.orEmpty()
        if (calls.unregister(user, installationId)) call.respondJson(buildJsonObject { put("status", "unregistered") })
        else call.respondJson(buildJsonObject { put("detail", "not found") }, HttpStatusCode.NotFound)
    }
    get("telephony/calls/{id}") {
        val user = call.requireUser(state) ?: return@get
        val found = calls.call(user, call.parameters["id"]?.toLongOrNull())
            ?: return@get call.respondJson(buildJsonObject { put("detail", "not found") }, HttpStatusCode.NotFound)
        val intercom = home.intercoms.first { it.id == found.intercomId }
        val apartment = home.apartmentOf(home.residencies.first { it.id == found.objectId }.apartmentId)
        call.respondJson(buildJsonObject {
            put("id", found.id)
            put("status", found.status)
            put("intercom_id", found.intercomId)
            put("house", home.houseOf(intercom.houseId).address)
            put("entrance", home.entranceOf(apartment.entranceId).number)
            put("apartment_number", apartment.number)
            put("object_id", found.objectId)
        })
    }
    post("telephony/calls/{id}/decline") {
        val user = call.requireUser(state) ?: return@post
        val found = calls.call(user, call.parameters["id"]?.toLongOrNull())
            ?: return@post call.respondJson(buildJsonObject { put("detail", "not found") }, HttpStatusCode.NotFound)
        synchronized(calls) { if (found.status == "RINGING") found.status = "DECLINED" }
        call.respondJson(buildJsonObject { put("status", found.status) })
    }
    post("intercoms/{id}/test-call") {
        val user = call.requireUser(state) ?: return@post
        val id = call.parameters["id"]?.toLongOrNull()
        val intercom = home.intercomsOf(user).firstOrNull { it.id == id }
            ?: return@post call.respondJson(buildJsonObject { put("detail", "not found") }, HttpStatusCode.NotFound)
        val ringing = calls.ring(user, intercom)
            ?: return@post call.respondJson(buildJsonObject { put("detail", "no registered device") }, HttpStatusCode.Conflict)
        call.respondJson(buildJsonObject { put("call_id", ringing.id) })
    }
}
