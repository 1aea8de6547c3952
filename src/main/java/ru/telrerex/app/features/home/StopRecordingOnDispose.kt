package ru.telrerex.app.features.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * When the effect leaves composition, stops an active recording so it does not keep running. The
 * export state goes along to stopRecording.
 */
private class StopRecordingOnDispose(
    private val isActive: Boolean,
    private val scope: CoroutineScope,
    private val clipUrl: String,
    private val recording: MutableState<ActiveRecording?>,
    private val position: MutableState<DragPosition?>,
    private val snackbar: SnackbarHostState,
    private val mediaScope: CoroutineScope,
    private val pendingExports: MutableIntState,
    private val exportProgress: MutableState<MediaSaveProgress?>,
    private val exportMutex: Mutex,
    private val saver: MediaSaver,
    private val accessToken: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Inactive effects do nothing, so disposal cannot stop a recording this effect never
        // started.
        if (isActive) {
            scope.stopRecording(
                clipUrl = clipUrl,
                recording = recording,
                position = position,
                snackbar = snackbar,
                mediaScope = mediaScope,
                pendingExports = pendingExports,
                exportProgress = exportProgress,
                exportMutex = exportMutex,
                saver = saver,
                accessToken = accessToken,
            )
        }
    }
}
