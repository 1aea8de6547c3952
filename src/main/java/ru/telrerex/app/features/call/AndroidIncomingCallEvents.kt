/*
 * Holds process-wide call state fed by push events and exposes it as StateFlows. incoming and
 * ended publish a PushCallSignal, and navigateEvent publishes an event id. Closed call ids persist
 * in ClosedCallHistory, so an incoming signal for a call already ended or silenced is dropped. The
 * synchronized methods keep each check and its update together.
 */
package ru.telrerex.app.features.call

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AndroidIncomingCallEvents {
    /**
     * Created on first use and backed by Settings().
     */
    private val closedCalls: ClosedCallHistory by lazy { ClosedCallHistory(Settings()) }
    /**
     * Holds only the latest signal. A value equal to the current one does not notify collectors.
     */
    private val _signal = MutableStateFlow<PushCallSignal?>(null)
    val signal: StateFlow<PushCallSignal?> = _signal.asStateFlow()

    private val _navigation = MutableStateFlow<Long?>(null)
    val navigation: StateFlow<Long?> = _navigation.asStateFlow()

    fun navigateEvent(eventId: Long) {
        _navigation.value = eventId
    }

    @Synchronized
    fun incoming(callId: Long, action: String? = null) {
        if (isClosed(callId)) return
        _signal.value = PushCallSignal(callId, action = action)
    }

    @Synchronized
    fun ended(callId: Long) {
        // Marking the call closed first makes any later incoming for the same id a no-op.
        stopRinging(callId)
        _signal.value = PushCallSignal(callId, ended = true)
    }

    @Synchronized
    fun stopRinging(callId: Long) {
        closedCalls.add(callId)
    }

    @Synchronized
    fun isClosed(callId: Long): Boolean = closedCalls.contains(callId)
}
