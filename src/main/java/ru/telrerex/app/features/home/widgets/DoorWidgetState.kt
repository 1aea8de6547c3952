/*
 * Keeps door widget state in a key-value Settings store: the door list as JSON, a generation
 * counter, each widget's bound door, short per-door leases and pending pin requests keyed by a
 * nonce. Callers bind widgets to listed doors, take a lease with acquire before acting on a door
 * and release it with finish, and turn a prepared pin into a binding with finishPin.
 */
package ru.telrerex.app.features.home.widgets

import com.russhwolf.settings.Settings
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.telrerex.app.features.home.DoorWidgetDoor

class DoorWidgetState(
    private val settings: Settings,
    private val now: () -> Long = System::currentTimeMillis,
) {
    val generation: Long get() = settings.getLong(GENERATION, 0L)

    /**
     * Missing or unparseable JSON yields an empty list rather than an error.
     */
    val doors: List<DoorWidgetDoor> get() = decode(settings.getStringOrNull(DOORS)) ?: emptyList()

    @Synchronized
    fun updateDoors(doors: List<DoorWidgetDoor>) {
        // Duplicates by widgetKey are dropped, keeping the first.
        settings.putString(DOORS, Json.encodeToString(doors.distinctBy { it.widgetKey }))
        // An empty list bumps the generation so older resolve and pin requests stop matching, and
        // clears all leases and pins; bindings stay but then select nothing.
        if (doors.isEmpty()) {
            settings.putLong(GENERATION, generation + 1)
            settings.keys
                .filter { it.startsWith(LEASE) || it.startsWith(PIN) }
                .forEach(settings::remove)
        }
    }

    fun selection(widgetId: Int): DoorWidgetDoor? {
        val key = settings.getStringOrNull(BINDING + widgetId)
        return doors.firstOrNull { it.widgetKey == key }
    }

    /**
     * Returns a door only when the caller's generation is current and the widget is still bound to
     * the given key.
     */
    fun resolve(widgetId: Int, key: String, generation: Long): DoorWidgetDoor? =
        selection(widgetId)?.takeIf { generation == this.generation && it.widgetKey == key }

    fun bind(widgetId: Int, door: DoorWidgetDoor): Boolean {
        // Only doors in the stored list can be bound.
        if (doors.none { it.widgetKey == door.widgetKey }) return false
        settings.putString(BINDING + widgetId, door.widgetKey)
        return true
    }

    fun remove(widgetId: Int) = settings.remove(BINDING + widgetId)

    fun restore(oldId: Int, newId: Int) {
        // Without this check the remove below would delete the binding just copied.
        if (oldId == newId) return
        settings.getStringOrNull(BINDING + oldId)?.let { settings.putString(BINDING + newId, it) }
        remove(oldId)
    }

    // Refuses while another lease on the same door is still running.
    @Synchronized
    fun acquire(door: DoorWidgetDoor): Boolean {
        val key = LEASE + door.widgetKey
        val current = now()
        // The stored value is the lease expiry. For example, a lease acquired at 1000 expires at
        // 11000; at 5000 the remaining time is 6000, so the call is refused, and at 11000 it is 0,
        // so it is allowed.
        val remaining = settings.getLong(key, 0L) - current
        if (remaining in 1..LEASE_MILLIS) return false
        settings.putLong(key, current + LEASE_MILLIS)
        return true
    }

    @Synchronized
    fun finish(door: DoorWidgetDoor) = settings.remove(LEASE + door.widgetKey)

    fun preparePin(nonce: String, door: DoorWidgetDoor) =
        settings.putString(PIN + nonce, Json.encodeToString(Pin(door.widgetKey, generation, now())))

    fun finishPin(nonce: String, widgetId: Int): Boolean {
        // The entry is removed before it is checked, so each nonce works once even when it fails.
        // It must match the current generation and be 0 to 300000 ms old.
        val pin = settings.getStringOrNull(PIN + nonce)
            .also { settings.remove(PIN + nonce) }
            ?.let { decode<Pin>(it) }
            ?.takeIf { it.generation == generation && now() - it.createdAt in 0..PIN_MILLIS }
            ?: return false
        val door = doors.firstOrNull { it.widgetKey == pin.key } ?: return false
        return bind(widgetId, door)
    }

    @Serializable
    private data class Pin(val key: String, val generation: Long, val createdAt: Long)

    private inline fun <reified T> decode(value: String?): T? =
        value?.let { runCatching { Json.decodeFromString<T>(it) }.getOrNull() }

    private companion object {
        const val DOORS = "door_widget_doors"
        const val GENERATION = "door_widget_generation"
        const val BINDING = "door_widget_binding_"
        const val LEASE = "door_widget_lease_"
        const val PIN = "door_widget_pin_"
        const val LEASE_MILLIS = 10_000L
        const val PIN_MILLIS = 300_000L
    }
}

/**
 * A door with id 5 and a null objectId gets the key 5:0.
 */
val DoorWidgetDoor.widgetKey: String get() = "$id:${objectId ?: 0}"
