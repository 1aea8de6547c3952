package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Only the current, playing, non-buffering session may move the playback position.
private fun updateSeekPosition(
    enabled: Boolean,
    token: Int,
    minPlayableMs: Long,
    liveEdgeMs: Long,
    revealToken: Int,
    playbackAllowed: Boolean,
    buffering: Boolean,
    positionMs: Long,
    onPending: (Long?) -> Unit,
) {
    // A differing revealToken means the callback belongs to an older session, so it is dropped.
    // Example: position 5000, minPlayableMs 2000 and live edge 6000 give 7000, clamped to 6000.
    if (!enabled || token != revealToken || !playbackAllowed || buffering) return
    // coerceIn throws if minPlayableMs exceeds liveEdgeMs, so callers must keep minPlayableMs <=
    // liveEdgeMs.
    val next = (positionMs + minPlayableMs).coerceIn(minPlayableMs, liveEdgeMs)
    onPending(next)
}

@Suppress("LongParameterList", "CyclomaticComplexMethod")
private fun resumePlayback(
    enabled: Boolean,
    token: Int,
    minPlayableMs: Long,
    liveEdgeMs: Long,
    revealToken: Int,
    playbackAllowed: Boolean,
    buffering: Boolean,
    spans: List<RecordingSpan>,
    positionMs: Long,
    currentLiveEdgeMs: Long,
    onPlaybackAllowedChanged: (Boolean) -> Unit,
    onPending: (Long?) -> Unit,
    seekToSpan: (Long) -> Unit,
    goLive: () -> Unit,
) {
    // This uses the same guard as updateSeekPosition, so a stale, paused or buffering session
    // never changes the pending seek or the play state.
    if (!enabled || token != revealToken || !playbackAllowed || buffering) return
    // The pending seek is reset to the minimum playable offset before any of the branches below
    // runs.
    onPending(minPlayableMs)
    val nextChunk = nextPlaybackChunk(spans, liveEdgeMs)
    // A following recorded chunk takes priority over going live; only when neither applies does
    // playback stop.
    when {
        nextChunk != null -> seekToSpan(nextChunk)
        isAtLiveEdge(spans, minPlayableMs, positionMs >= currentLiveEdgeMs) -> goLive()
        else -> onPlaybackAllowedChanged(false)
    }
}

private fun onPlaybackError(
    enabled: Boolean,
    token: Int,
    revealToken: Int,
    onPlaybackAllowedChanged: (Boolean) -> Unit,
    onStatusText: (String) -> Unit,
) {
    // Errors from an older session are ignored so they cannot stop the session now shown.
    if (!enabled || token != revealToken) return
    onPlaybackAllowedChanged(false)
    onStatusText("Не удалось воспроизвести запись")
}

@Suppress("LongParameterList")
private fun onOptionChosen(
    label: String,
    pendingSeekMs: Long?,
    playbackAllowed: Boolean,
    onSelectedLabelChanged: (String) -> Unit,
    onOptionsMenuOpenChanged: (Boolean) -> Unit,
    onPlaybackAllowedChanged: (Boolean) -> Unit,
    seekTo: (Long) -> Unit,
    revealControls: () -> Unit,
) {
    onSelectedLabelChanged(label)
    onOptionsMenuOpenChanged(false)
    // With no pending seek there is nothing to re-seek, so only the label and menu change.
    val offsetMs = pendingSeekMs
    if (offsetMs != null) {
        // Re-seek to the current position so the new choice applies, keeping the play state.
        val previousPlaying = playbackAllowed
        seekTo(offsetMs)
        onPlaybackAllowedChanged(previousPlaying)
    }
    // Controls are revealed last, after the menu has closed.
    revealControls()
}

private fun onSpeedChosen(
    speed: Float,
    onSpeedChanged: (Float) -> Unit,
    onSpeedMenuOpenChanged: (Boolean) -> Unit,
    revealControls: () -> Unit,
) {
    onSpeedChanged(speed)
    onSpeedMenuOpenChanged(false)
    revealControls()
}

@Composable
private fun RowScope.OptionLabel(value: String, label: String, selectedValue: String) {
    // The check mark is added only on an exact string match with the selected value.
    Text(text = if (selectedValue == value) "✓ $label" else label)
}

@Composable
private fun RowScope.SpeedLabel(speed: Float, speedRate: Float) {
    // Speeds are compared as exact floats; 1.5f renders as "✓ 1.5×" when selected and "1.5×"
    // otherwise.
    Text(text = "${if (speedRate == speed) "✓ " else ""}$speed×")
}

@Suppress("LongParameterList")
@Composable
private fun ExportButton(
    scope: CoroutineScope,
    exportInFlight: Boolean,
    onExportInFlightChanged: (Boolean) -> Unit,
    onExportMessageChanged: (String?) -> Unit,
    mediaUrl: String,
    recordingName: String,
    startMs: Long,
    endMs: Long,
    onMediaProgressChanged: (MediaSaveProgress?) -> Unit,
    mediaSaver: MediaSaver?,
    snackbarHostState: SnackbarHostState,
) {
    // Export is offered for clips between one second and ten minutes long.
    val canExport = !exportInFlight && (endMs - startMs) in 1000L..600000L
    // Both bounds are inclusive, so a zero or reversed range leaves the button disabled. The click
    // handler is keyed on every value it captures, so a changed range or saver gives a new handler
    // instead of exporting old values.
    TextButton(
        onClick =
            remember(scope, onExportInFlightChanged, onExportMessageChanged, mediaUrl, recordingName, startMs, endMs, onMediaProgressChanged, mediaSaver, snackbarHostState) {
                {
                    startExport(
                        scope,
                        onExportInFlightChanged,
                        onExportMessageChanged,
                        mediaUrl,
                        recordingName,
                        startMs,
                        endMs,
                        onMediaProgressChanged,
                        mediaSaver,
                        snackbarHostState,
                    )
                }
            },
        enabled = canExport,
    ) {
        Text("Скачать укз")
    }
}

private fun startExport(
    scope: CoroutineScope,
    onExportInFlightChanged: (Boolean) -> Unit,
    onExportMessageChanged: (String?) -> Unit,
    mediaUrl: String,
    recordingName: String,
    startMs: Long,
    endMs: Long,
    onMediaProgressChanged: (MediaSaveProgress?) -> Unit,
    mediaSaver: MediaSaver?,
    snackbarHostState: SnackbarHostState,
) {
    // Marking the export as running first disables the button at once, and clearing the message
    // removes the previous result.
    onExportInFlightChanged(true)
    onExportMessageChanged(null)
    scope.launch {
        val saver = mediaSaver
        if (saver == null) {
            // With no saver the export ends with this message; the in-flight flag is still cleared
            // below.
            onExportMessageChanged("Сохранение видео недоступно на устройстве")
        } else {
            // Only a RealDeviceApiError supplies its own text; any other failure shows the generic
            // message.
            exportClip(
                recordingName,
                mediaUrl,
                startMs,
                endMs,
                "recording_${startMs}_$endMs.mp4",
                onMediaProgressChanged,
                saver,
                snackbarHostState,
                onSnackbarDurationChanged = {},
            )
                .onSuccess { message -> onExportMessageChanged(message) }
                .onFailure { error ->
                    onExportMessageChanged(
                        (error as? RealDeviceApiError)?.fullUserMessage("Не удалось сохранить видео") ?: "Не удалось сохранить видео",
                    )
                }
        }
        // Reached after success, failure or a missing saver.
        onExportInFlightChanged(false)
    }
}

@Composable
@Suppress("CyclomaticComplexMethod", "LongMethod")
private fun MediaExportProgress(
    progress: MediaSaveProgress,
    onDarkBackground: Boolean = false,
) {
    val statusText =
        when (progress.stage) {
            MediaSaveStage.Preparing -> "Подготовка файла…"
            // When no percentage is known, the downloaded bytes are shown in kilobytes, for
            // example 2048 bytes as 2 КБ.
            MediaSaveStage.Downloading ->
                progress.percent?.let { "Скачивание — $it%" }
                    ?: "Скачано ${progress.downloadedBytes / 1024} КБ"
            MediaSaveStage.Saving -> "Сохранение файла…"
        }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = statusText,
            style = MaterialTheme.typography.bodySmall,
            color = if (onDarkBackground) Color.White else MaterialTheme.colorScheme.onSurface,
        )
        // An unknown fraction draws an empty bar.
        LinearProgressIndicator(
            progress = { progress.fraction ?: 0f },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

private fun setSelectedLabel(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setCurrentSpeed(
    state: MutableFloatState,
    value: Float,
) {
    state.floatValue = value
}

internal fun setRevealToken(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun resetRevealToken(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun setStartMs(
    state: MutableLongState,
    value: Long,
) {
    state.longValue = value
}

private fun setEndMs(
    state: MutableLongState,
    value: Long,
) {
    state.longValue = value
}

private fun setNullableFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun setExportMessage(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun setEvents(
    state: MutableState<List<EventDto>>,
    value: List<EventDto>,
) {
    state.value = value
}

private fun setClip(
    state: MutableState<ClipRecording?>,
    value: ClipRecording?,
) {
    state.value = value
}

private fun setSeekTargetMs(
    state: MutableLongState,
    value: Long,
) {
    state.longValue = value
}

private fun setRecordingToken(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

internal fun setMediaProgress(
    state: MutableState<MediaSaveProgress?>,
    value: MediaSaveProgress?,
) {
    state.value = value
}

private fun setLiveEdgeMs(
    state: MutableLongState,
    value: Long,
) {
    state.longValue = value
}

private fun setPositionMs(
    state: MutableLongState,
    value: Long,
) {
    state.longValue = value
}

private fun setSpans(
    state: MutableState<List<RecordingSpan>>,
    value: List<RecordingSpan>,
) {
    state.value = value
}

private fun setPendingSeekMs(
    state: MutableState<Long?>,
    value: Long?,
) {
    state.value = value
}
