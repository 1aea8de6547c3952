/*
 * Tests DoorWidgetState on real SharedPreferences with an injected clock, so the time rules are
 * stepped by changing one var. Door lists are deduplicated by id, keeping the first entry. Widgets
 * bind only to stored doors. An empty list starts a new generation that drops bindings, pins,
 * leases and old clicks. Pin nonces work once and within five minutes, and opening a door holds a
 * ten-second lease.
 */
package ru.telrerex.app.widget

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.russhwolf.settings.SharedPreferencesSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telrerex.app.features.home.DoorWidgetDoor
import ru.telrerex.app.features.home.widgets.DoorWidgetState
import ru.telrerex.app.features.home.widgets.widgetKey

@RunWith(RobolectricTestRunner::class)
class DoorWidgetStateTest {
    /**
     * The lambda reads this var on each call: adding 300_001 passes the pin window, and adding
     * 10_000 ends a lease.
     */
    private var clock = 1_000_000L
    private val state = DoorWidgetState(
        SharedPreferencesSettings(
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("widget-test", Context.MODE_PRIVATE),
        ),
    ) { clock }
    private val front = DoorWidgetDoor(1, "Подъезд 1", "ул. Ленина, 1", objectId = 7)
    private val gate = DoorWidgetDoor(2, "Калитка", "ул. Ленина, 1")

    @Test
    fun bindsOnlyStoredDoorsAndMovesBindingsOnRestore() {
        // front and the dup copy share id 1, so only the first one is kept.
        state.updateDoors(listOf(front, front.copy(name = "dup"), gate))
        assertEquals(listOf(front, gate), state.doors)
        // Door 3 was never stored, so binding it is refused.
        assertFalse(state.bind(10, DoorWidgetDoor(3, "x", "y")))
        assertTrue(state.bind(10, gate))
        assertEquals(gate, state.selection(10))
        // The literal 2:0 is accepted as gate's key, while front's key is refused for a widget
        // bound to gate.
        assertEquals(gate, state.resolve(10, "2:0", state.generation))
        assertNull(state.resolve(10, front.widgetKey, state.generation))
        // Restore moves the binding from old id 10 to new id 11.
        state.restore(10, 11)
        assertNull(state.selection(10))
        assertEquals(gate, state.selection(11))
        state.remove(11)
        assertNull(state.selection(11))
    }

    @Test
    fun emptyDoorListInvalidatesBindingsPinsLeasesAndOldGenerations() {
        state.updateDoors(listOf(front))
        state.bind(10, front)
        state.preparePin("n1", front)
        assertTrue(state.acquire(front))
        val old = state.generation
        state.updateDoors(emptyList())
        // Emptying the list raises the generation by exactly one.
        assertEquals(old + 1, state.generation)
        assertNull(state.selection(10))
        state.updateDoors(listOf(front))
        // The binding comes back with the door, but clicks and pins of the old generation don't.
        assertNull(state.resolve(10, front.widgetKey, old))
        assertEquals(front, state.resolve(10, front.widgetKey, state.generation))
        // The nonce prepared before the empty list no longer completes a pin.
        assertFalse(state.finishPin("n1", 20))
        // The clock has not moved since the earlier acquire, so success here means the empty list
        // dropped that lease.
        assertTrue(state.acquire(front))
    }

    @Test
    fun pinNonceBindsOnceAndOnlyWithinFiveMinutes() {
        state.updateDoors(listOf(front, gate))
        state.preparePin("n1", front)
        assertTrue(state.finishPin("n1", 20))
        assertEquals(front, state.selection(20))
        // A nonce that was used once cannot bind a second widget.
        assertFalse(state.finishPin("n1", 21))
        state.preparePin("n2", gate)
        // 300_001 ms is one millisecond past five minutes, so n2 has expired.
        clock += 300_001
        assertFalse(state.finishPin("n2", 22))
        assertNull(state.selection(22))
    }

    @Test
    fun leaseRefusesASecondOpenForTenSeconds() {
        assertTrue(state.acquire(front))
        // front is refused while its lease holds, but gate has its own lease.
        assertFalse(state.acquire(front))
        assertTrue(state.acquire(gate))
        // Exactly 10_000 ms later, front can be opened again.
        clock += 10_000
        assertTrue(state.acquire(front))
        // finish releases the lease before its 10 s are up.
        state.finish(front)
        assertTrue(state.acquire(front))
        // A lease more than 10 s ahead (the clock went back) is overwritten.
        clock -= 20_000
        assertTrue(state.acquire(front))
    }
}
