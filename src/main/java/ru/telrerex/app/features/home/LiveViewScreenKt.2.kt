package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private fun setFirstStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSecondStringState(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writing intValue stores the Int without boxing, and composables reading this state recompose
 * after the write.
 */
private fun setFirstIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Null is accepted here, so readers must handle an absent Long.
 */
private fun setFirstLongState(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setSecondLongState(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setThirdLongState(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setThirdStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSecondIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Internal rather than private, so other files in this module may replace the transform.
 */
internal fun setVideoTransform(state: MutableState<VideoTransform>, value: VideoTransform) {
    state.value = value
}

// Runs LiveViewScreen again with the same arguments when its scope recomposes.
@Composable
private fun restartLiveViewScreen(
    title: String,
    subtitle: String,
    sourceName: String,
    whepClient: WhepClient,
    content: @Composable BoxScope.() -> Unit,
    onBack: () -> Unit,
    overlay: @Composable BoxScope.() -> Unit,
    statusText: String,
    onScreenshot: () -> Unit,
    snackbarHostState: SnackbarHostState,
    sessionId: String,
    deviceName: String,
    headers: Map<String, String>,
    startTimeMillis: Long?,
    errorMessage: String,
    onEvent: (String) -> Unit,
    coroutineScope: CoroutineScope,
    isLandscape: Boolean
) {
    // Arguments are passed by position, and several neighbouring parameters share the String type,
    // so reordering either parameter list would still compile but silently swap values.
    LiveViewScreen(
        title,
        subtitle,
        sourceName,
        whepClient,
        content,
        onBack,
        overlay,
        statusText,
        onScreenshot,
        snackbarHostState,
        sessionId,
        deviceName,
        headers,
        startTimeMillis,
        errorMessage,
        onEvent,
        coroutineScope,
        isLandscape
    )
}

// Runs MediaExportProgress again with the same arguments when its scope recomposes.
@Composable
private fun restartMediaExportProgress(
    progress: MediaSaveProgress,
    visible: Boolean
) {
    MediaExportProgress(
        progress,
        visible
    )
}
