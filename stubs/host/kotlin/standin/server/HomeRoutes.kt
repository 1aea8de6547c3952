/*
 * Home endpoints of the server stand-in (see StandInServer.kt): the user, intercoms and cameras
 * (list, get, open, snapshots), portal objects, events and connection requests, and locations
 * (catalog, list, invites, residents). Answers are computed from ServerState.home (HomeState.kt).
 */
package standin.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal fun Route.homeRoutes(state: ServerState) {
    val home = state.home

    get("users/me") {
        val user = call.requireUser(state) ?: return@get
        call.respondJson(userJson(user))
    }

    // --- Intercoms and cameras ---
    get("intercoms/list") {
        val user = call.requireUser(state) ?: return@get
        val base = call.apiRoot()
        call.respondJson(JsonArray(home.intercomsOf(user).map { intercomJson(home, it, base) }))
    }
    get("cameras/list") {
        val user = call.requireUser(state) ?: return@get
        val base = call.apiRoot()
        call.respondJson(JsonArray(home.camerasOf(user).map { cameraJson(home, it, base) }))
    }
    get("intercoms/{id}") {
        val user = call.requireUser(state) ?: return@get
        val intercom = call.userIntercom(home, user) ?: return@get
        call.respondJson(intercomJson(home, intercom, call.apiRoot()))
    }
    put("intercoms/{id}") {
        val user = call.requireUser(state) ?: return@put
        val intercom = call.userIntercom(home, user) ?: return@put
        val body = call.receiveJson()
        synchronized(home) {
            body["entrance"]?.jsonPrimitive?.contentOrNull?.let { intercom.entrance = it }
            body["online"]?.jsonPrimitive?.booleanOrNull?.let { intercom.online = it }
        }
        call.respondJson(intercomJson(home, intercom, call.apiRoot()))
    }
    put("intercoms/{id}/open") {
        val user = call.requireUser(state) ?: return@put
        val intercom = call.userIntercom(home, user) ?: return@put
        if (home.open(intercom)) call.respondJson(buildJsonObject { put("status", "opened") })
        else call.respondJson(detail("intercom is offline"), HttpStatusCode.ServiceUnavailable)
    }
    get("cameras/{id}") {
        val user = call.requireUser(state) ?: return@get
        val camera = call.userCamera(home, user) ?: return@get
        call.respondJson(cameraJson(home, camera, call.apiRoot()))
    }
    get("intercoms/{id}/snapshot") {
        val user = call.requireUser(state) ?: return@get
        val intercom = call.userIntercom(home, user) ?: return@get
        call.respondBytes(snapshot(intercom.id), ContentType.Image.PNG)
    }
    get("cameras/{id}/snapshot") {
        val user = call.requireUser(state) ?: return@get
        val camera = call.userCamera(home, user) ?: return@get
        call.respondBytes(snapshot(camera.id), ContentType.Image.PNG)
    }

    // --- Portal: objects, events, connection requests ---
    get("portal/objects") {
        val user = call.requireUser(state) ?: return@get
        call.respondJson(JsonArray(synchronized(home) { home.objectsOf(user).map { objectJson(home, it) } }))
    }
    patch("portal/objects/{id}") {
        val user = call.requireUser(state) ?: return@patch
        val id = call.parameters["id"]?.toLongOrNull()
        val body = call.receiveJson()
        val found = synchronized(home) {
            val objects = home.objectsOf(user)
            val target = objects.firstOrNull { it.id == id } ?: return@synchronized false
            body["name"]?.jsonPrimitive?.contentOrNull?.let { target.name = it }
            // One primary object per user.
            if (body["primary"]?.jsonPrimitive?.booleanOrNull == true) objects.forEach { it.primary = it === target }
            (body["categories"] as? JsonObject)?.forEach { (key, value) -> target.categories[key] = value.jsonPrimitive.boolean }
            true
        }
        if (found) call.respond(HttpStatusCode.NoContent) else call.respondJson(detail("not found"), HttpStatusCode.NotFound)
    }
    get("portal/events") {
        val user = call.requireUser(state) ?: return@get
        val q = call.request.queryParameters
        val objectId = q["object_id"]?.toLongOrNull()
        val intercomId = q["intercom_id"]?.toLongOrNull()
        val cameraId = q["camera_id"]?.toLongOrNull()
        val start = q["start"]?.let(Instant::parse)
        val end = q["end"]?.let(Instant::parse)
        val beforeId = q["before_id"]?.toLongOrNull()
        val limit = (q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val body = synchronized(home) {
            val matching = home.events.filter { e ->
                e.userId == user.id &&
                    (objectId == null || e.objectId == objectId) &&
                    (intercomId == null || e.intercomId == intercomId) &&
                    (cameraId == null || e.cameraId == cameraId) &&
                    (start == null || !e.createdAt.isBefore(start)) &&
                    (end == null || !e.createdAt.isAfter(end))
            }.sortedByDescending { it.id }
            buildJsonObject {
                put("unread", matching.count { !it.viewed })
                put("items", JsonArray(matching.filter { beforeId == null || it.id < beforeId }.take(limit).map { eventJson(it) }))
            }
        }
        call.respondJson(body)
    }
    get("portal/events/{id}") {
        val user = call.requireUser(state) ?: return@get
        val id = call.parameters["id"]?.toLongOrNull()
        val event = synchronized(home) { home.events.firstOrNull { it.id == id && it.userId == user.id }?.also { it.viewed = true } }
            ?: return@get call.respondJson(detail("not found"), HttpStatusCode.NotFound)
        call.respondJson(eventJson(event))
    }
    get("portal/connection-requests") {
        val user = call.requireUser(state) ?: return@get
        call.respondJson(JsonArray(synchronized(home) { home.requests.filter { it.userId == user.id }.map { requestJson(it) } }))
    }
    post("portal/connection-requests") {
        val user = call.requireUser(state) ?: return@post
        val body = call.receiveJson()
        val address = body.string("address").orEmpty()
        val apartment = body.string("apartment_number").orEmpty()
        if (address.isBlank() || apartment.isBlank()) return@post call.respondJson(detail("address and apartment_number are required"), HttpStatusCode.BadRequest)
        val request = synchronized(home) {
            HomeState.ConnectionRequest(state.nextId(), user.id, address, apartment, body.string("comment").orEmpty(),
                body["house_id"]?.jsonPrimitive?.longOrNull, body["entrance_id"]?.jsonPrimitive?.longOrNull).also { home.requests += it }
        }
        call.respondJson(requestJson(request), HttpStatusCode.Created)
    }

    // --- Locations ---
    get("locations/catalog") {
        call.requireUser(state) ?: return@get
        val search = call.request.queryParameters["search"]?.trim().orEmpty()
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 50
        val body = synchronized(home) {
            JsonArray(home.houses.filter { it.address.contains(search, ignoreCase = true) }.take(limit).map { house ->
                buildJsonObject {
                    put("id", house.id)
                    put("address", house.address)
                    putJsonArray("entrances") {
                        home.entrances.filter { it.houseId == house.id }.forEach { e ->
                            add(buildJsonObject {
                                put("id", e.id)
                                put("number", e.number)
                                put("apartment_number_from", e.apartmentFrom)
                                put("apartment_number_to", e.apartmentTo)
                            })
                        }
                    }
                }
            })
        }
        call.respondJson(body)
    }
    get("locations/list") {
        val user = call.requireUser(state) ?: return@get
        val body = synchronized(home) {
            val mine = home.objectsOf(user)
            val byHouse = mine.groupBy { home.apartmentOf(it.apartmentId).houseId }
            JsonArray(byHouse.map { (houseId, residencies) ->
                val apartmentIds = residencies.map { it.apartmentId }.toSet()
                buildJsonObject {
                    put("id", houseId)
                    put("address", home.houseOf(houseId).address)
                    putJsonArray("apartments") {
                        residencies.forEach { r ->
                            val apartment = home.apartmentOf(r.apartmentId)
                            add(buildJsonObject {
                                put("id", apartment.id)
                                put("apartment_number", apartment.number)
                                put("entrance_number", home.entranceOf(apartment.entranceId).number)
                                put("my_role", r.role)
                                putJsonArray("residents") {
                                    home.residencies.filter { it.apartmentId == apartment.id }.forEach { other ->
                                        val person = home.userOf(other.userId)
                                        add(buildJsonObject {
                                            put("id", other.id)
                                            put("name", listOfNotNull(person.firstName, person.lastName).joinToString(" ").ifBlank { person.phone })
                                            put("avatar", person.avatar)
                                            put("role", other.role)
                                        })
                                    }
                                }
                            })
                        }
                    }
                    put("invites", JsonArray(home.invites.filter { it.apartmentId in apartmentIds && it.status == "PENDING" }.map { inviteJson(home, it) }))
                }
            })
        }
        call.respondJson(body)
    }
    get("locations/invites") {
        val user = call.requireUser(state) ?: return@get
        call.respondJson(JsonArray(synchronized(home) { home.invitesFor(user).map { inviteJson(home, it) } }))
    }
    post("locations/invite") {
        val user = call.requireUser(state) ?: return@post
        val body = call.receiveJson()
        val apartmentId = body["apartment_id"]?.jsonPrimitive?.longOrNull
        val phone = body.string("phone").orEmpty()
        val role = body.string("role").orEmpty()
        if (!Regex("\\+7\\d{10}").matches(phone) || role !in setOf("RESIDENT", "TENANT")) {
            return@post call.respondJson(detail("invalid phone or role"), HttpStatusCode.UnprocessableEntity)
        }
        val invite = synchronized(home) {
            if (home.residencies.none { it.userId == user.id && it.apartmentId == apartmentId && it.role == "OWNER" }) return@synchronized null
            HomeState.Invite(state.nextId(), apartmentId!!, phone, role, user.id).also { home.invites += it }
        } ?: return@post call.respondJson(detail("only the owner can invite"), HttpStatusCode.Forbidden)
        call.respondJson(inviteJson(home, invite), HttpStatusCode.Created)
    }
    delete("locations/residents/{id}") {
        val user = call.requireUser(state) ?: return@delete
        val id = call.parameters["id"]?.toLongOrNull()
        val status = synchronized(home) {
            val target = home.residencies.firstOrNull { it.id == id } ?: return@synchronized HttpStatusCode.NotFound
            val owner = home.residencies.any { it.userId == user.id && it.apartmentId == target.apartmentId && it.role == "OWNER" }
            if (!owner || target.role == "OWNER") return@synchronized HttpStatusCode.Forbidden
            home.residencies.remove(target)
            HttpStatusCode.NoContent
        }
        if (status == HttpStatusCode.NoContent) call.respond(status) else call.respondJson(detail(status.description), status)
    }
    delete("locations/invites/{id}") {
        val user = call.requireUser(state) ?: return@delete
        val id = call.parameters["id"]?.toLongOrNull()
        val status = synchronized(home) {
            val invite = home.invites.firstOrNull { it.id == id && it.status == "PENDING" } ?: return@synchronized HttpStatusCode.NotFound
            if (home.residencies.none { it.userId == user.id && it.apartmentId == invite.apartmentId && it.role == "OWNER" }) {
                return@synchronized HttpStatusCode.Forbidden
            }
            invite.status = "CANCELLED"
            HttpStatusCode.NoContent
        }
        if (status == HttpStatusCode.NoContent) call.respond(status) else call.respondJson(detail(status.description), status)
    }
}

/** The API root as the app reached it, for absolute stream URLs. */
private fun ApplicationCall.apiRoot() = "http://${request.host()}:${request.port()}/api/"

private suspend fun ApplicationCall.userIntercom(home: HomeState, user: ServerState.User): HomeState.Intercom? {
    val id = parameters["id"]?.toLongOrNull()
    return home.intercomsOf(user).firstOrNull { it.id == id }
        ?: null.also { respondJson(detail("not found"), HttpStatusCode.NotFound) }
}

private suspend fun ApplicationCall.userCamera(home: HomeState, user: ServerState.User): HomeState.Camera? {
    val id = parameters["id"]?.toLongOrNull()
    return home.camerasOf(user).firstOrNull { it.id == id }
        ?: null.also { respondJson(detail("not found"), HttpStatusCode.NotFound) }
}

private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

private fun detail(text: String) = buildJsonObject { put("detail", text) }

private fun streamsJson(streams: Map<String, String>, base: String): JsonElement =
    JsonObject(streams.mapValues { JsonPrimitive(base + it.value) })

private fun intercomJson(home: HomeState, intercom: HomeState.Intercom, base: String) = buildJsonObject {
    put("id", intercom.id)
    put("entrance", intercom.entrance)
    put("house", home.houseOf(intercom.houseId).address)
    put("has_service_access", intercom.hasServiceAccess)
    put("streams", streamsJson(intercom.streams, base))
}

private fun cameraJson(home: HomeState, camera: HomeState.Camera, base: String) = buildJsonObject {
    put("id", camera.id)
    put("name", camera.name)
    put("address", home.houseOf(camera.houseId).address)
    put("has_service_access", camera.hasServiceAccess)
    put("streams", streamsJson(camera.streams, base))
}

private fun objectJson(home: HomeState, r: HomeState.Residency) = buildJsonObject {
    val apartment = home.apartmentOf(r.apartmentId)
    put("id", r.id)
    put("house_id", apartment.houseId)
    put("entrance_id", apartment.entranceId)
    put("name", r.name)
    put("address", home.houseOf(apartment.houseId).address)
    put("apartment", apartment.number)
    put("primary", r.primary)
    putJsonObject("categories") { r.categories.forEach { (k, v) -> put(k, v) } }
    putJsonArray("camera_ids") { home.camerasOf(r).forEach { add(JsonPrimitive(it.id)) } }
    putJsonArray("intercom_ids") { home.intercomsOf(r).forEach { add(JsonPrimitive(it.id)) } }
}

private fun eventJson(e: HomeState.Event) = buildJsonObject {
    put("id", e.id)
    put("kind", e.kind)
    put("category", e.category)
    put("title", e.title)
    put("detail", e.detail)
    put("viewed", e.viewed)
    put("created_at", e.createdAt.toString())
    put("object_id", e.objectId)
    put("address", e.address)
    put("intercom_id", e.intercomId)
    put("camera_id", e.cameraId)
    put("call_status", e.callStatus)
    put("photo_url", e.photoUrl)
    put("archive_at", e.archiveAt)
}

private fun requestJson(r: HomeState.ConnectionRequest) = buildJsonObject {
    put("id", r.id)
    put("address", r.address)
    put("apartment", r.apartment)
    put("status", r.status)
    put("reply", r.reply)
    put("house_id", r.houseId)
    put("entrance_id", r.entranceId)
}

private fun inviteJson(home: HomeState, invite: HomeState.Invite) = buildJsonObject {
    val apartment = home.apartmentOf(invite.apartmentId)
    put("id", invite.id)
    put("phone", invite.phone)
    put("role", invite.role)
    put("status", invite.status)
    putJsonObject("apartment") {
        put("id", apartment.id)
        put("number", apartment.number)
        put("entrance_number", home.entranceOf(apartment.entranceId).number)
    }
    putJsonObject("house") {
        put("id", apartment.houseId)
        put("address", home.houseOf(apartment.houseId).address)
    }
}

/** A generated plain image: one solid colour per device id. */
private fun snapshot(id: Long): ByteArray {
    val image = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = Color(Color.HSBtoRGB((id % 12) / 12f, 0.5f, 0.8f))
    graphics.fillRect(0, 0, image.width, image.height)
    graphics.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
