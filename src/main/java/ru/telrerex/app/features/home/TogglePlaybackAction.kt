package ru.telrerex.app.features.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Building the lambda does nothing; togglePlayback runs on each invocation. The state holders are
 * shared, so every call sees their current values, but clipUrl and accessToken are plain Strings
 * captured when the lambda is built. A changed URL or token needs a new lambda, or the old value
 * keeps being passed.
 */
internal fun togglePlaybackAction(
    playing: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    position: MutableState<Long>,
    spans: MutableState<List<RecordingSpan>>,
    windowEnd: MutableLongState,
    latestWindowEnd: MutableLongState,
    recording: MutableState<ClipRecording?>,
    scope: CoroutineScope,
    clipUrl: String,
    snackbar: SnackbarHostState,
    mediaScope: CoroutineScope,
    pendingExports: MutableIntState,
    exportProgress: MutableState<MediaSaveProgress?>,
    exportMutex: Mutex,
    saver: MediaSaver,
    accessToken: String,
    playbackStart: MutableState<Long?>,
    playbackUrl: MutableState<String>,
    restart: MutableIntState,
    pendingSeek: MutableState<Long?>,
    archiveSheet: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    controlsGeneration: MutableIntState,
    quality: MutableState<String>,
): () -> Unit = {
    togglePlayback(
        playing = playing,
        playbackError = playbackError,
        position = position,
        spans = spans,
        windowEnd = windowEnd,
        latestWindowEnd = latestWindowEnd,
        recording = recording,
        scope = scope,
        clipUrl = clipUrl,
        snackbar = snackbar,
        mediaScope = mediaScope,
        pendingExports = pendingExports,
        exportProgress = exportProgress,
        exportMutex = exportMutex,
        saver = saver,
        accessToken = accessToken,
        playbackStart = playbackStart,
        playbackUrl = playbackUrl,
        restart = restart,
        pendingSeek = pendingSeek,
        archiveSheet = archiveSheet,
        controlsVisible = controlsVisible,
        controlsGeneration = controlsGeneration,
        quality = quality,
    )
}
