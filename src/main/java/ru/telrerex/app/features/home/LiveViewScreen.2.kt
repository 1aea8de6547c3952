package ru.telrerex.app.features.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@OptIn(ExperimentalTime::class)
@Composable
fun LiveViewScreen(
    settings: com.example.telrerex.core.settings.SettingsSnapshot,
    onOpenSettings: () -> Unit,
    onLogout: () -> Unit,
    onRefreshDevices: (String) -> Unit
) {
    val context = LocalContext.current
    // Scope for exports, independent of the composition.
    val jobScope = remember { CoroutineScope(Dispatchers.IO + SupervisorJob()) }
    var started by remember { mutableStateOf(false) }
    var lastError by remember { mutableStateOf<String?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var streamOpen by remember { mutableStateOf(true) }
    var zoom by remember { mutableFloatStateOf(1f) }
    var pulsing by remember { mutableStateOf(false) }
    var streamNonce by remember { mutableIntStateOf(0) }
    var audioVolume by remember { mutableIntStateOf(50) }
    var showSettings by remember { mutableStateOf(false) }
    var showEventFeed by remember { mutableStateOf(false) }
    var pbPlaying by remember { mutableLongStateOf(0L) }
    var pbBuffered by remember { mutableLongStateOf(0L) }
    var audioPoweredOn by remember { mutableStateOf<Boolean?>(null) }
    var gpsEnabled by remember { mutableStateOf(false) }
    var lastSaveMessage by remember { mutableStateOf<String?>(null) }
    var events by remember { mutableStateOf(listOf<EventDto>()) }
    var showZones by remember { mutableStateOf(false) }
    var selectedClip by remember { mutableStateOf<ClipRecording?>(null) }
    var mirrorUpDown by remember { mutableStateOf(false) }
    var recordingMotionMs by remember { mutableLongStateOf(0L) }
    // Number of exports that are queued or running.
    var pendingExports by remember { mutableIntStateOf(0) }
    var exportProgress by remember { mutableStateOf(MediaSaveProgress()) }
    var recordingStartMs by remember { mutableLongStateOf(0L) }
    var recordingElapsedMs by remember { mutableLongStateOf(0L) }
    var recordingSpans by remember { mutableStateOf<List<RecordingSpan>>(emptyList()) }
    var recordingStartedAt by remember { mutableStateOf<Long?>(null) }
    var recording by remember { mutableStateOf(false) }
    var karbussMessage by remember { mutableStateOf("") }
    var karbussTitle by remember { mutableStateOf("") }
    var compressLevel by remember { mutableIntStateOf(0) }
    var seekFromMs by remember { mutableStateOf<Long?>(null) }
    var seekToMs by remember { mutableStateOf<Long?>(null) }
    var seekPositionMs by remember { mutableStateOf<Long?>(null) }
    var selectedDeviceId by remember { mutableStateOf("") }
    var showEditTrust by remember { mutableStateOf(false) }
    var showBackHome by remember { mutableStateOf(false) }
    var lightLevel by remember { mutableIntStateOf(100) }
    var lightAuto by remember { mutableStateOf(false) }
    var videoTransform by remember { mutableStateOf(VideoTransform()) }
    var viewportSize by remember { mutableStateOf(IntSize.Zero) }

    // Exports run one at a time.
    val exportMutex = remember { Mutex() }
    val scope = rememberCoroutineScope()
    val saver = remember(context) { MediaSaver(context) }
    val accessToken = settings.token
    val serverUrl = settings.serverUrl
    val snackbar = remember { SnackbarHostState() }

    fun save(url: String, name: String, type: String, waitMillis: Long = 0L) {
        // Progress is only reset when nothing is pending, so a new request does not clear the bar
        // of an export that is already running.
        if (pendingExports == 0) {
            exportProgress = MediaSaveProgress()
        }
        // The count rises before launch, so exports still waiting for the lock count as pending.
        pendingExports += 1
        jobScope.launch {
            try {
                // The lock keeps exports one at a time, and each export resets the progress when
                // it actually starts, so the shown progress belongs to the running export.
                val message = exportMutex.withLock {
                    exportProgress = MediaSaveProgress()
                    // The delay runs while the lock is held, so it also holds back every export
                    // queued behind this one.
                    if (waitMillis > 0L) {
                        delay(waitMillis)
                    }
                    // A null token is sent as an empty string. Progress updates are posted through
                    // the composition scope.
                    saver.save(url, accessToken ?: "", name, type) { progress ->
                        scope.launch { exportProgress = progress }
                    }
                }
                scope.launch { snackbar.showSnackbar(message) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                scope.launch { snackbar.showSnackbar("Save failed") }
            } finally {
                // This runs on success, failure and cancellation, so the count always drops back.
                pendingExports -= 1
            }
        }
    }

    // Ends the running recording and exports the recorded span.
    fun stopRecording(endedAtMs: Long = Clock.System.now().toEpochMilliseconds()) {
        // Does nothing when no recording is running.
        val startedAtMs = recordingStartedAt ?: return
        // The state is cleared before the length check, so even a rejected recording ends.
        recordingStartedAt = null
        recording = false
        // Equal start and end times count as too short.
        if (endedAtMs <= startedAtMs) {
            scope.launch { snackbar.showSnackbar("Recording is too short") }
            return
        }
        // Start 1000 and end 5000 give the name "clip_1000_5000".
        save(serverUrl, "clip_${startedAtMs}_$endedAtMs", "video")
    }
}
