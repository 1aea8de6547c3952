/*
 * Drives intercom calls by combining backend registration, a SIP engine, push signals and a ringer
 * into one Compose-observable call state. start registers the device, waits for any earlier SIP
 * session to finish stopping, then starts the engine with a listener tied to the current session.
 * Push signals and SIP invites both feed the call state, which moves from PREPARING to INCOMING,
 * CONNECTING and ACTIVE; clearCall returns it to IDLE. A session counter, bumped by start and
 * stop, lets late coroutines and callbacks drop their results. Ended call ids are remembered so
 * that repeated signals cannot bring those calls back.
 */
package ru.telrerex.app.features.call

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.telrerex.app.features.home.whepUrl

// Takes the user part of a SIP URI (between "sip:" and '@' or ';') and reads it as a numeric call id.
internal fun parseSipCallId(peerUri: String): Long? =
    peerUri
        .substringAfter("sip:", peerUri)
        .substringBefore('@')
        .substringBefore(';')
        .trim('<', '>', ' ')
        .toLongOrNull()

/**
 * Listener callbacks relaunch on scope before touching any fields, so state changes run in scope
 * coroutines or in direct calls to the public methods.
 */
class TelephonyController(
    private val api: TelephonyApi,
    private val sipEngine: SipEngine,
    private val incomingCallRinger: IncomingCallRinger = NoopIncomingCallRinger,
    private val installationId: String,
    private val platform: String,
    private val pushTokenProvider: PushTokenProvider = NoopPushTokenProvider(),
    private val scope: CoroutineScope,
    initialCallId: Long? = null,
    private val onCallFinished: () -> Unit = {},
) {
    // Always replaced as a whole, through copy or a fresh CallUiState, so Compose observes each
    // change.
    var state by mutableStateOf(CallUiState())
        private set

    // Set by failed registration, push token refresh, SIP registration or the preparing timeout;
    // cleared by start, stop, onRegistered and clearRegistrationError.
    var registrationError by mutableStateOf<String?>(null)
        private set

    // True from start until stop or a failed registration; it blocks a second start and gates
    // listener callbacks.
    private var started = false
    // Generation counter. For example, start captures 1, stop raises it to 2, and when
    // registerDevice later returns, 2 != 1 makes that coroutine return.
    private var sessionId = 0
    // Id of the call being prepared or ringing; null while idle.
    private var currentCallId: Long? = null
    // "answer" or "decline" taken from a push and applied once the phase reaches INCOMING; any
    // other value does nothing.
    private var pendingAction: String? = null
    private var preparingTimeoutJob: Job? = null
    // Calls ended locally or reported ended by push; later signals or SIP invites for these ids
    // are ignored or rejected.
    private val closedCalls = ClosedCallHistory()

    // A call id passed at construction, for example from a push, starts in PREPARING before any
    // SIP registration.
    init {
        initialCallId?.let(::prepareIncomingCall)
    }

    fun start() {
        if (started) return

        started = true
        registrationError = null
        // The coroutine keeps this value and compares it after each suspension.
        val currentSessionId = ++sessionId

        scope.launch {
            try {
                val account = api.registerDevice(RegisterDeviceRequest(installationId, platform))
                if (!started || sessionId != currentSessionId) return@launch

                // Wait until a previous SIP session has fully stopped.
                while (sipEngine.isStopping()) {
                    if (!started || sessionId != currentSessionId) return@launch
                    // Polls every 50 ms until the engine reports that its previous session has
                    // stopped.
                    delay(SipStopPollIntervalMillis)
                }
                if (!started || sessionId != currentSessionId) return@launch

                sipEngine.start(
                    account = SipAccount(
                        username = account.sipUsername,
                        password = account.sipPassword,
                        host = account.sipHost,
                        port = account.sipPort,
                        transport = account.sipTransport,
                    ),
                    listener = sipListener(currentSessionId),
                )

                // Push token registration runs only after SIP has started.
                refreshPushToken()
            } catch (error: CancellationException) {
                // Resets started only if no newer start or stop has taken over the session.
                if (sessionId == currentSessionId) started = false
                throw error
            } catch (_: Exception) {
                if (sessionId == currentSessionId) {
                    started = false
                    registrationError = "Не удалось подключить звонки"
                }
            }
        }
    }

    fun refreshPushToken() {
        if (!started) return

        val currentSession = sessionId
        scope.launch {
            try {
                val pushToken = pushTokenProvider.getToken()
                if (!started || currentSession != sessionId) return@launch

                api.registerDevice(
                    RegisterDeviceRequest(
                        installationId = installationId,
                        platform = platform,
                        pushToken = pushToken,
                    )
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                registrationError = "Не удалось обновить подключение уведомлений"
            }
        }
    }

    fun clearRegistrationError(message: String? = null) {
        // With a message given, only that exact error is cleared, so a newer error is left in
        // place.
        if (message != null && registrationError != message) return
        registrationError = null
    }

    fun handlePushSignal(signal: PushCallSignal) {
        if (signal.ended) {
            // The id is recorded even when it is not the current call, so a later non-ended push
            // for it is ignored.
            closedCalls.add(signal.callId)
            if (currentCallId == signal.callId) {
                // In PREPARING no SIP invite has arrived yet, so only local state is cleared.
                if (state.phase in setOf(CallPhase.INCOMING, CallPhase.CONNECTING, CallPhase.ACTIVE)) {
                    sipEngine.hangup()
                }
                clearCall(notifyFinished = true)
            }
            return
        }
        if (closedCalls.contains(signal.callId)) return
        // Another call is already ringing or in progress, so this one is ignored.
        if (currentCallId != signal.callId &&
            state.phase in setOf(CallPhase.INCOMING, CallPhase.CONNECTING, CallPhase.ACTIVE)
        ) return

        // A repeated push for the same call without an action keeps the stored action. For call 7,
        // "answer" followed by a null action still answers.
        if (currentCallId != signal.callId || signal.action != null) {
            pendingAction = signal.action
        }
        prepareIncomingCall(signal.callId)

        // A decline rejects right away, even in PREPARING, so the backend is told and the call is
        // closed.
        if (signal.action == "decline" && currentCallId == signal.callId) {
            reject()
            return
        }
        // If the SIP invite has already arrived, the action runs now; otherwise handleIncoming
        // runs it later.
        if (state.phase == CallPhase.INCOMING) {
            performPendingAction()
        }
    }

    fun answer() {
        if (state.phase != CallPhase.INCOMING) return

        incomingCallRinger.stop()
        state = state.copy(phase = CallPhase.CONNECTING, error = null)
        sipEngine.answer()
    }

    fun reject() {
        // The id is captured before clearCall sets currentCallId to null; the backend decline runs
        // without waiting.
        currentCallId?.let { callId ->
            scope.launch {
                try {
                    api.declineCall(callId)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // The SIP reject below runs regardless of the API result.
                }
            }
        }
        sipEngine.reject()
        clearCall(notifyFinished = true)
    }

    fun hangup() {
        sipEngine.hangup()
        clearCall(notifyFinished = true)
    }

    fun toggleMicrophone() {
        // The engine is told first, then the UI flag follows it.
        val muted = !state.isMicrophoneMuted
        sipEngine.setMicrophoneMuted(muted)
        state = state.copy(isMicrophoneMuted = muted)
    }

    fun openDoor() {
        val call = state.call ?: return
        val intercomId = call.intercomId
        // Ignores repeated taps while a request is in flight.
        if (state.isOpeningDoor) return

        state = state.copy(isOpeningDoor = true, error = null, doorOpened = false)
        scope.launch {
            try {
                val opened = api.openDoor(intercomId, state.call?.objectId)
                state = if (opened) {
                    state.copy(isOpeningDoor = false, doorOpened = true)
                } else {
                    state.copy(isOpeningDoor = false, error = "Не удалось открыть дверь")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                state = state.copy(isOpeningDoor = false, error = "Ошибка подключения")
            }
        }
    }

    fun stop(
        unregister: Boolean = false,
        accessToken: String? = null,
        onStopped: (() -> Unit)? = null,
    ) {
        // Invalidates pending start coroutines and the current listener before stopping the
        // engine.
        sessionId += 1
        sipEngine.stop()
        started = false
        registrationError = null
        // Without notifyFinished, the call id is not added to closedCalls and onCallFinished is
        // not called.
        clearCall()

        if (!unregister) {
            onStopped?.invoke()
            return
        }

        // Each cleanup waits for the previous pending one before unregistering.
        val previous = TelephonyApi.pendingLogout.value
        // LAZY means the job is published and its completion handler attached before it can run.
        val cleanup = scope.launch(start = CoroutineStart.LAZY) {
            try {
                previous?.join()
                if (accessToken != null) {
                    api.unregisterDevice(installationId, accessToken)
                }
            } catch (_: Exception) {
                // Local SIP is already stopped; unregistering is best effort.
            } finally {
                try {
                    // Skips token deletion if start was called again in the meantime.
                    if (!started) pushTokenProvider.deleteToken()
                } catch (_: Exception) {
                    // Local SIP is already stopped; push cleanup is best effort.
                }
            }
        }
        TelephonyApi.pendingLogout.value = cleanup
        cleanup.invokeOnCompletion {
            // Clears the slot only if a newer cleanup has not already replaced this job.
            TelephonyApi.pendingLogout.compareAndSet(cleanup, null)
        }
        // onStopped runs first, and cleanup still starts if it throws.
        try {
            onStopped?.invoke()
        } finally {
            cleanup.start()
        }
    }

    // Deletes the push token unconditionally and makes no unregister request.
    fun stopAfterAccountDeletion(onStopped: () -> Unit) {
        stop(unregister = false, onStopped = onStopped)
        scope.launch {
            try {
                pushTokenProvider.deleteToken()
            } catch (_: Exception) {
                // Push cleanup is best effort.
            }
        }
    }

    // Each callback relaunches on scope and checks the session there, so callbacks from a stopped
    // or replaced engine session are dropped.
    private fun sipListener(listenerSessionId: Int) = object : SipEngineListener {
        private fun isCurrentSession(): Boolean = started && sessionId == listenerSessionId

        override fun onRegistered() {
            scope.launch {
                if (isCurrentSession()) {
                    registrationError = null
                }
            }
        }

        override fun onRegistrationFailed(message: String) {
            scope.launch {
                if (isCurrentSession()) registrationError = message
            }
        }

        override fun onIncoming(peerUri: String) {
            scope.launch {
                if (isCurrentSession()) handleIncoming(peerUri)
            }
        }

        override fun onEstablished() {
            scope.launch {
                if (!isCurrentSession()) return@launch
                incomingCallRinger.stop()
                // Does not revive a call that was already cleared before the connection was
                // established.
                if (state.phase != CallPhase.IDLE) state = state.copy(phase = CallPhase.ACTIVE)
            }
        }

        override fun onClosed(reason: String?) {
            scope.launch {
                if (isCurrentSession()) clearCall(notifyFinished = true)
            }
        }
    }

    private suspend fun handleIncoming(peerUri: String) {
        val callId = parseSipCallId(peerUri)
        // An unparseable URI still shows INCOMING so the user can answer or reject, but no call id
        // or details are kept.
        if (callId == null) {
            incomingCallRinger.stop()
            state = CallUiState(phase = CallPhase.INCOMING)
            state = state.copy(error = "Не удалось определить вызов")
            return
        }
        // Refuses the SIP leg of a call already reported ended.
        if (closedCalls.contains(callId)) {
            sipEngine.reject()
            return
        }

        currentCallId = callId
        preparingTimeoutJob?.cancel()
        preparingTimeoutJob = null
        incomingCallRinger.start(callId)
        // Keeps details already loaded during PREPARING.
        state = if (state.phase == CallPhase.PREPARING) {
            state.copy(phase = CallPhase.INCOMING, error = null)
        } else {
            CallUiState(phase = CallPhase.INCOMING)
        }
        loadCallDetails(callId)
        performPendingAction()
    }

    // Enters PREPARING from a push before the SIP invite arrives, starting the ringer and the
    // detail load early.
    private fun prepareIncomingCall(callId: Long) {
        if (closedCalls.contains(callId)) return
        if (currentCallId == callId && state.phase != CallPhase.IDLE) return
        if (state.phase in setOf(CallPhase.INCOMING, CallPhase.CONNECTING, CallPhase.ACTIVE)) return

        currentCallId = callId
        incomingCallRinger.start(callId)
        state = CallUiState(phase = CallPhase.PREPARING)
        scope.launch { loadCallDetails(callId) }

        preparingTimeoutJob?.cancel()
        // If no SIP invite turns the call into INCOMING within 50 s, the call is closed and an
        // error is shown.
        preparingTimeoutJob = scope.launch {
            delay(PreparingCallTimeoutMillis)
            if (currentCallId == callId && state.phase == CallPhase.PREPARING) {
                preparingTimeoutJob = null
                clearCall(notifyFinished = true)
                registrationError = "Домофон не подключился"
            }
        }
    }

    private suspend fun loadCallDetails(callId: Long) {
        // Skips the load when details and a stream URL for this call are already present.
        if (state.call?.id == callId && state.streamUrl != null) return
        try {
            val call = api.getCall(callId)
            // A terminal backend status closes the call.
            if (call.status in setOf("DECLINED", "CANCELED", "NO_ANSWER", "ENDED", "FAILED")) {
                if (currentCallId == callId) clearCall(notifyFinished = true)
                return
            }
            // The call is published before the intercom request, so the UI can show it sooner;
            // each write checks that the call is still current.
            if (currentCallId == callId && state.phase != CallPhase.IDLE) {
                state = state.copy(call = call)
            }

            val intercom = api.getIntercom(call.intercomId)
            if (currentCallId == callId && state.phase != CallPhase.IDLE) {
                // streamUrl stays null when the intercom has no streams.
                state = state.copy(call = call, streamUrl = intercom.streams?.let { whepUrl(it) })
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (currentCallId == callId && state.phase != CallPhase.IDLE) {
                state = state.copy(error = "Не удалось загрузить данные вызова")
            }
        }
    }

    private fun clearCall(notifyFinished: Boolean = false) {
        val wasInCall = state.phase != CallPhase.IDLE
        // Only finished calls (notifyFinished) are remembered as closed.
        currentCallId?.takeIf { notifyFinished }?.let(closedCalls::add)
        pendingAction = null
        preparingTimeoutJob?.cancel()
        preparingTimeoutJob = null
        incomingCallRinger.stop()
        currentCallId = null
        state = CallUiState()
        // onCallFinished fires only if a call was actually shown.
        if (notifyFinished && wasInCall) onCallFinished()
    }

    private fun performPendingAction() {
        if (state.phase != CallPhase.INCOMING) return
        val action = pendingAction
        // Cleared before acting, so the action runs at most once.
        pendingAction = null
        when (action) {
            "answer" -> answer()
            "decline" -> reject()
            else -> Unit
        }
    }

    private companion object {
        const val SipStopPollIntervalMillis = 50L
        const val PreparingCallTimeoutMillis = 50_000L
    }
}
