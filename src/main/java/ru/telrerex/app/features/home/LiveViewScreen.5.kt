package ru.telrerex.app.features.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// Connects the video action bar to the snapshot, recording, quality and export actions.
@Composable
private fun actionBar(
    busy: Boolean,
    snapshotUrl: String?,
    exportUrl: String?,
    qualities: Map<String, String>,
    mediaScope: CoroutineScope,
    exportMutex: Mutex,
    saver: MediaSaver,
    accessToken: String?,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    recording: MutableState<ClipRecording?>,
    playbackMs: MutableLongState,
    recordingBusy: MutableState<Boolean>,
    exportBusy: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    quality: MutableState<String>,
    position: MutableState<Long>,
    pendingExports: MutableIntState,
    exportProgress: MutableState<MediaSaveProgress>,
    controlsVisible: MutableState<Boolean>,
    controlsGeneration: MutableIntState,
    recordingError: MutableState<String>,
    showQualityPicker: MutableState<Boolean>,
    spans: MutableState<List<RecordingSpan>>,
    windowEnd: MutableLongState,
    exportEnd: MutableLongState,
    exportStart: MutableLongState,
    exportError: MutableState<String>,
    showExport: MutableState<Boolean>,
    overlay: Boolean = false
) {
    val recordingActive = recording.value != null
    // Read during composition, so each playback tick recomposes the bar.
    val playbackCurrentMs = playbackMs.longValue
    // A playback error disables every action, just as any running operation does.
    val actionsBusy = busy || recordingBusy.value || exportBusy.value || playbackError.value != null
    // Only "480" shows as SD; any other value, empty included, shows as HD.
    val qualityLabel = if (quality.value == "480") "SD" else "HD"
    val snapshotsEnabled = snapshotUrl != null
    val exportsEnabled = exportUrl != null
    val qualitiesAvailable = qualities.isNotEmpty()

    // Only plain values are keys; the state holders are read through .value when the lambda runs,
    // so it sees current state without being rebuilt.
    val onSnapshot: () -> Unit = remember(
        snapshotUrl, mediaScope, exportMutex, saver, accessToken, scope, snackbarHostState
    ) {
        {
            snapshot(
                snapshotUrl, position, mediaScope, pendingExports, exportProgress, exportMutex, scope, saver,
                accessToken, snackbarHostState, controlsVisible, controlsGeneration
            )
        }
    }
    val onToggleRecording: () -> Unit = remember(
        scope, saver, snackbarHostState, exportUrl, mediaScope, exportMutex, accessToken
    ) {
        {
            // Checked at tap time rather than using recordingActive, so the cached lambda never
            // acts on a stale recording state.
            if (recording.value == null) {
                startRecording(
                    scope, recordingBusy, saver, snackbarHostState, recordingError, position, recording, playbackMs
                )
            } else {
                stopRecording(
                    scope, exportUrl, recording, position, snackbarHostState, mediaScope, pendingExports,
                    exportProgress, exportMutex, saver, accessToken
                )
            }
            // Runs after both start and stop, so the controls reappear whichever way the toggle
            // went.
            revealControls(controlsVisible, controlsGeneration)
        }
    }
    // Keyless because it touches only a state holder, which is read when tapped.
    val onQuality: () -> Unit = remember { { showQualityPicker.value = true } }
    val onExport: () -> Unit = remember {
        { chooseExport(position, spans, windowEnd, exportEnd, exportStart, exportError, showExport) }
    }

    VideoActionBar(
        recordingActive,
        playbackCurrentMs,
        actionsBusy,
        qualityLabel,
        snapshotsEnabled,
        exportsEnabled,
        qualitiesAvailable,
        overlay,
        onSnapshot,
        onToggleRecording,
        onQuality,
        onExport
    )
}
