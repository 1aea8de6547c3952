/*
 * Hosts the App composable and connects it to Android: it sets up widgets and notifications,
 * routes launch and new intents into AndroidIncomingCallEvents, and asks for missing runtime
 * permissions. It passes state flows from AndroidIncomingCallEvents into App, along with callbacks
 * that change activity state. Those callbacks share the openedForIncomingCall and
 * conversationActive flags with the Back handler and the intent handler. Lifecycle hooks bump
 * registrationRefresh to make App refresh its registration, and they keep AndroidAppVisibility in
 * step with onStart and onStop.
 */
package ru.telrerex.app

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.tooling.preview.Preview
import ru.telrerex.app.features.call.AndroidBaresipEngine
import ru.telrerex.app.features.call.AndroidFirebasePushTokenProvider
import ru.telrerex.app.features.call.AndroidIncomingCallEvents
import ru.telrerex.app.features.call.AndroidIncomingCallRinger
import ru.telrerex.app.features.call.CallAudioService
import ru.telrerex.app.features.call.CallPhase
import ru.telrerex.app.features.call.EventNotifications
import ru.telrerex.app.features.call.NoopSipEngine
import ru.telrerex.app.features.home.AndroidDoorWidgets

class MainActivity : ComponentActivity() {
    /**
     * Set only by an incoming-call intent and cleared only by onCallFinished, which then sends the
     * task back to the background.
     */
    private var openedForIncomingCall = false
    /**
     * True while the call phase is CONNECTING or ACTIVE. While it is true, Back hides the task
     * instead of leaving the activity.
     */
    private var conversationActive = false
    /**
     * Compose state, so each increment recomposes App with a new registrationRefreshSignal. Only
     * the change matters, not the number itself.
     */
    private var registrationRefresh by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        AndroidDoorWidgets.initialize(this)
        EventNotifications.initialize(this)
        // The same handler runs again from onNewIntent when the activity is already alive.
        handleIncomingCallIntent(intent)
        onBackPressedDispatcher.addCallback(
            this,
            object : androidx.activity.OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (conversationActive) {
                        moveTaskToBack(true)
                    } else {
                        // The callback disables itself for one dispatch so that onBackPressed
                        // falls through to the default handling instead of re-entering this
                        // method. It then re-enables itself, so the next Back is intercepted
                        // again.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            },
        )

        // Lists only permissions that are not yet granted. POST_NOTIFICATIONS is added only on API
        // 33 and later.
        val permissions = buildList {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.RECORD_AUDIO)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (permissions.isNotEmpty()) {
            // onRequestPermissionsResult does not check request code 1001.
            requestPermissions(permissions.toTypedArray(), 1001)
        }

        // Built once per onCreate, outside setContent, so recompositions reuse the same engine and
        // ringer.
        val sipEngine = AndroidBaresipEngine(this)
        val incomingRinger = AndroidIncomingCallRinger(this)

        setContent {
            val incomingCall by AndroidIncomingCallEvents.signal.collectAsState()
            val eventNavigation by AndroidIncomingCallEvents.navigation.collectAsState()
            // Not remembered, so each recomposition of this block builds a new provider.
            val pushTokenProvider = AndroidFirebasePushTokenProvider(this)
            // Remembered with the activity as key, so App receives the same callback instances
            // across recompositions.
            val onCallFinished = remember(this) {
                {
                    // Once the call has finished, the lock-screen flags are dropped. If the call
                    // brought the app up from the background, the task goes back there.
                    setIncomingCallLockScreenVisibility(false)
                    if (openedForIncomingCall) {
                        openedForIncomingCall = false
                        moveTaskToBack(true)
                    }
                }
            }
            val onCallPhaseChanged = remember(this) {
                { phase: CallPhase ->
                    val active = phase == CallPhase.CONNECTING || phase == CallPhase.ACTIVE
                    // Acts only on transitions: going from CONNECTING to ACTIVE leaves the flag
                    // true and makes no CallAudioService call.
                    if (active != conversationActive) {
                        conversationActive = active
                        CallAudioService.setActive(this, active)
                    }
                }
            }
            val onFullScreenVideoChanged = remember(this) {
                { landscape: Boolean ->
                    val orientation =
                        if (landscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    // Assigned only when the orientation differs. Landscape allows sensor
                    // rotation, and anything else locks the screen to portrait.
                    if (requestedOrientation != orientation) requestedOrientation = orientation
                }
            }
            App(
                sipEngine = sipEngine,
                incomingCallRinger = incomingRinger,
                pushTokenProvider = pushTokenProvider,
                pushCallSignal = incomingCall,
                onCallFinished = onCallFinished,
                eventSignal = eventNavigation,
                registrationRefreshSignal = registrationRefresh,
                onCallPhaseChanged = onCallPhaseChanged,
                onFullScreenVideoChanged = onFullScreenVideoChanged,
                appVersion = "1.1.25",
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see the newest one.
        setIntent(intent)
        handleIncomingCallIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Each bump changes registrationRefreshSignal passed to App, which triggers a registration
        // refresh on every resume.
        registrationRefresh += 1
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any result, granted or denied, triggers a registration refresh.
        registrationRefresh += 1
    }

    override fun onStart() {
        super.onStart()
        // Visibility is true only between onStart and onStop.
        AndroidAppVisibility.isVisible = true
    }

    override fun onStop() {
        AndroidAppVisibility.isVisible = false
        super.onStop()
    }

    private fun handleIncomingCallIntent(intent: Intent?) {
        // A positive event_id takes priority: the handler navigates and returns without touching
        // the lock-screen flags or the call state.
        val eventId = intent?.getLongExtra("event_id", -1L) ?: -1L
        if (eventId > 0L) {
            AndroidIncomingCallEvents.navigateEvent(eventId)
            return
        }
        if (intent?.action != "ru.telrerex.app.action.INCOMING_CALL") return
        val callId = intent.getLongExtra("incoming_call_id", -1L)
        // A missing or zero id (for example -1 or 0) drops the intent. The action extra may be
        // null and is passed on unchanged.
        if (callId <= 0L) return
        setIncomingCallLockScreenVisibility(true)
        // A missing extra counts as opened from the background. The flag is cleared only when the
        // call has finished.
        if (intent.getBooleanExtra("opened_from_background", true)) {
            openedForIncomingCall = true
        }
        AndroidIncomingCallEvents.incoming(
            callId,
            intent.getStringExtra("incoming_call_action"),
        )
    }

    private fun setIncomingCallLockScreenVisibility(visible: Boolean) {
        // Cleared again when the call has finished.
        setShowWhenLocked(visible)
        // Both flags are toggled together: true shows the activity over the lock screen and turns
        // the screen on.
        setTurnScreenOn(visible)
    }
}

@Preview
@Composable
fun AppAndroidPreview() {
    // Uses NoopSipEngine and leaves App's other parameters at their defaults.
    App(sipEngine = NoopSipEngine())
}
