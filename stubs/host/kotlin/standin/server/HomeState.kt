/*
 * The server stand-in's equipment and address data (houses, entrances, apartments, residents,
 * invites, intercoms, cameras, portal objects, events, connection requests), referenced from
 * ServerState as `home`. Part of the stand-in for the app's server (see StandInServer.kt); the
 * answers of HomeRoutes.kt are computed from it. Members are public so other areas' routes and
 * tests can read and seed it.
 */
package standin.server

import java.time.Instant

class HomeState(private val server: ServerState) {
    class House(val id: Long, val address: String)
    class Entrance(val id: Long, val houseId: Long, val number: String, val apartmentFrom: Int? = null, val apartmentTo: Int? = null)
    class Apartment(val id: Long, val houseId: Long, val entranceId: Long, val number: String)

    /** A door. [entranceId] null: a gate that serves every entrance of the house. An offline intercom refuses to open. */
    class Intercom(val id: Long, val houseId: Long, val entranceId: Long?, var entrance: String, var online: Boolean = true) {
        var hasServiceAccess = true
        /** WHEP stream paths relative to the API root; HomeRoutes sends them as absolute URLs. */
        var streams: Map<String, String> = mapOf("whep" to "intercoms/$id/whep")
        var opened = 0
    }

    class Camera(val id: Long, val houseId: Long, var name: String, var online: Boolean = true) {
        var hasServiceAccess = true
        var streams: Map<String, String> = mapOf("whep" to "cameras/$id/whep")
    }

    /** A user's place in an apartment; also the user's portal object (same id). */
    class Residency(val id: Long, val userId: Long, val apartmentId: Long, var role: String) {
        var name: String = ""
        var primary: Boolean = false
        val categories: MutableMap<String, Boolean> = CATEGORIES.associateWith { true }.toMutableMap()
    }

    class Invite(val id: Long, val apartmentId: Long, val phone: String, val role: String, val invitedBy: Long) {
        var status: String = "PENDING"
    }

    class Event(
        val id: Long,
        val userId: Long,
        val kind: String,
        val category: String,
        val title: String,
        val detail: String = "",
        val createdAt: Instant = Instant.now(),
        val objectId: Long? = null,
        val address: String = "",
        val intercomId: Long? = null,
        val cameraId: Long? = null,
        val callStatus: String? = null,
        val photoUrl: String? = null,
        val archiveAt: String? = null,
    ) {
        var viewed: Boolean = false
    }

    class ConnectionRequest(
        val id: Long,
        val userId: Long,
        val address: String,
        val apartment: String,
        val comment: String,
        val houseId: Long?,
        val entranceId: Long?,
    ) {
        var status: String = "NEW"
        var reply: String = ""
    }

    val houses = mutableListOf<House>()
    val entrances = mutableListOf<Entrance>()
    val apartments = mutableListOf<Apartment>()
    val intercoms = mutableListOf<Intercom>()
    val cameras = mutableListOf<Camera>()
    val residencies = mutableListOf<Residency>()
    val invites = mutableListOf<Invite>()
    val events = mutableListOf<Event>()
    val requests = mutableListOf<ConnectionRequest>()

    // --- Seeding (tests, the start launcher, other areas) ---

    @Synchronized
    fun addHouse(address: String) = House(server.nextId(), address).also { houses += it }

    @Synchronized
    fun addEntrance(house: House, number: String, apartmentFrom: Int? = null, apartmentTo: Int? = null) =
        Entrance(server.nextId(), house.id, number, apartmentFrom, apartmentTo).also { entrances += it }

    @Synchronized
    fun addApartment(entrance: Entrance, number: String) =
        Apartment(server.nextId(), entrance.houseId, entrance.id, number).also { apartments += it }

    @Synchronized
    fun addIntercom(house: House, entrance: Entrance?, name: String) =
        Intercom(server.nextId(), house.id, entrance?.id, name).also { intercoms += it }

    @Synchronized
    fun addCamera(house: House, name: String) = Camera(server.nextId(), house.id, name).also { cameras += it }

    @Synchronized
    fun addResident(user: ServerState.User, apartment: Apartment, role: String = "OWNER") =
        Residency(server.nextId(), user.id, apartment.id, role).also { residencies += it }

    @Synchronized
    fun addEvent(
        user: ServerState.User,
        kind: String,
        category: String,
        title: String,
        objectId: Long? = null,
        intercomId: Long? = null,
        cameraId: Long? = null,
        createdAt: Instant = Instant.now(),
    ): Event {
        val address = objectId?.let { objectAddress(it) } ?: intercomId?.let { id -> intercoms.firstOrNull { it.id == id }?.let { houseOf(it.houseId).address } }
            ?: cameraId?.let { id -> cameras.firstOrNull { it.id == id }?.let { houseOf(it.houseId).address } } ?: ""
        return Event(server.nextId(), user.id, kind, category, title, createdAt = createdAt, objectId = objectId, address = address,
            intercomId = intercomId, cameraId = cameraId).also { events += it }
    }

    // --- Reads computed from the state ---

    fun houseOf(id: Long) = houses.first { it.id == id }
    fun apartmentOf(id: Long) = apartments.first { it.id == id }
    fun entranceOf(id: Long) = entrances.first { it.id == id }
    fun userOf(id: Long) = server.users.first { it.id == id }

    /** The user's portal objects (one per apartment the user lives in). */
    @Synchronized
    fun objectsOf(user: ServerState.User) = residencies.filter { it.userId == user.id }

    private fun objectAddress(objectId: Long) =
        residencies.firstOrNull { it.id == objectId }?.let { houseOf(apartmentOf(it.apartmentId).houseId).address }

    /** Intercoms of the object's house at its entrance (or serving every entrance). */
    fun intercomsOf(residency: Residency): List<Intercom> {
        val apartment = apartmentOf(residency.apartmentId)
        return intercoms.filter { it.houseId == apartment.houseId && (it.entranceId == null || it.entranceId == apartment.entranceId) }
    }

    fun camerasOf(residency: Residency): List<Camera> =
        cameras.filter { it.houseId == apartmentOf(residency.apartmentId).houseId }

    @Synchronized
    fun intercomsOf(user: ServerState.User) = objectsOf(user).flatMap { intercomsOf(it) }.distinctBy { it.id }

    @Synchronized
    fun camerasOf(user: ServerState.User) = objectsOf(user).flatMap { camerasOf(it) }.distinctBy { it.id }

    /** Pending invites addressed to the user's phone: "+7" and ten digits (invite) or the ten digits (login) match. */
    @Synchronized
    fun invitesFor(user: ServerState.User) =
        invites.filter { it.phone.filter(Char::isDigit).takeLast(10) == user.phone.filter(Char::isDigit).takeLast(10) && it.status == "PENDING" }

    /** Opens the door: false when the intercom is offline. */
    @Synchronized
    fun open(intercom: Intercom): Boolean {
        if (!intercom.online) return false
        intercom.opened += 1
        return true
    }

    companion object {
        /** Notification categories of an object (the app's event channels). */
        val CATEGORIES = listOf("missed_calls", "camera_events", "financial", "service_information", "news")
    }
}
