/*
 * The call part of the server stand-in's memory (see StandInServer.kt), referenced from ServerState as
 * `calls`: the devices registered for calls and pushes, with the SIP accounts made for them, and the
 * intercom calls to them. CallRoutes.kt answers from it. The SIP accounts are handed to the SIP
 * stand-in's registrar (standin.sip.SipRegistrar).
 */
package standin.server

import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import standin.sip.SipRegistrar

class CallState(private val server: ServerState) {
    class Device(val id: Long, var userId: Long, val installationId: String, val sipUsername: String, val sipPassword: String) {
        var platform: String = ""
        var pushToken: String? = null
        var active: Boolean = true
    }

    /** A call from an intercom to a device; RINGING until declined or left unanswered past [expiresAt]. */
    class Call(val id: Long, val userId: Long, val deviceId: Long, val intercomId: Long, val objectId: Long, val expiresAt: Instant) {
        var status: String = "RINGING"
            get() = if (field == "RINGING" && Instant.now().isAfter(expiresAt)) "NO_ANSWER" else field
    }

    val devices = mutableListOf<Device>()
    val calls = mutableListOf<Call>()

    /** Registers (or updates) the installation for [user]; its SIP account is made on first registration. An absent push token keeps the stored one. */
    @Synchronized
    fun register(user: ServerState.User, installationId: String, platform: String, pushToken: String?, hasPushToken: Boolean): Device {
        val device = devices.firstOrNull { it.installationId == installationId }
            ?: Device(server.nextId(), user.id, installationId, "d" + server.nextId(), UUID.randomUUID().toString()).also {
                devices += it
                SipRegistrar.addAccount(it.sipUsername, it.sipPassword)
            }
        device.userId = user.id
        device.platform = platform
        if (hasPushToken) device.pushToken = pushToken
        device.active = true
        return device
    }

    /** The installation stops receiving calls and pushes; false when it is not [user]'s. */
    @Synchronized
    fun unregister(user: ServerState.User, installationId: String): Boolean {
        val device = devices.firstOrNull { it.installationId == installationId && it.userId == user.id } ?: return false
        device.active = false
        device.pushToken = null
        return true
    }

    /** A ringing call from [intercom] to [user]'s latest active device, for the user's apartment it serves; null without either. */
    @Synchronized
    fun ring(user: ServerState.User, intercom: HomeState.Intercom): Call? {
        val device = devices.lastOrNull { it.userId == user.id && it.active } ?: return null
        val residency = server.home.objectsOf(user).firstOrNull { r -> server.home.intercomsOf(r).any { it.id == intercom.id } } ?: return null
        return Call(callIds.incrementAndGet(), user.id, device.id, intercom.id, residency.id, Instant.now().plusSeconds(RING_SECONDS)).also { calls += it }
    }

    @Synchronized
    fun call(user: ServerState.User, id: Long?): Call? = calls.firstOrNull { it.id == id && it.userId == user.id }

    @Synchronized
    fun device(call: Call): Device = devices.first { it.id == call.deviceId }

    /** The data of the push the server sends for [call] (FCM data message). */
    fun incomingPush(call: Call): Map<String, String> = mapOf(
        "type" to "incoming_call",
        "call_id" to call.id.toString(),
        "expires_at" to call.expiresAt.toString(),
        "body" to server.home.houseOf(server.home.intercoms.first { it.id == call.intercomId }.houseId).address,
    )

    fun endedPush(call: Call): Map<String, String> = mapOf("type" to "call_ended", "call_id" to call.id.toString())

    companion object {
        const val RING_SECONDS = 60L

        /** Call ids are never reused, not even by another stand-in in the same process: the app remembers closed calls by id. */
        private val callIds = AtomicLong(100_000)
    }
}
