package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlin.time.Clock

// Archive panel: the title row with its button, the recording timeline, the
// playback error line and the events retry / empty-period notice.
@Suppress("modifiers")
@Composable
private fun archivePanel(
    quantized: Long,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    clipUrl: String,
    mediaScope: CoroutineScope,
    exportMutex: Mutex,
    saver: MediaSaver,
    accessToken: String?,
    showArchive: MutableState<Boolean>,
    spans: MutableState<List<RecordingSpan>>,
    position: MutableState<Long?>,
    timelineLoading: MutableState<Boolean>,
    timelineError: MutableState<String?>,
    playing: MutableState<Boolean>,
    windowEnd: MutableLongState,
    events: MutableState<List<EventDto>>,
    latestWindowEnd: MutableLongState,
    recording: MutableState<ClipRecording?>,
    pendingExports: MutableIntState,
    exportProgress: MutableState<MediaSaveProgress?>,
    playbackStart: MutableState<Long?>,
    playbackUrl: MutableState<String?>,
    playbackError: MutableState<String?>,
    restart: MutableIntState,
    pendingSeek: MutableState<Long?>,
    archiveSheet: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    controlsGeneration: MutableIntState,
    quality: MutableState<String?>,
    timelineScrubbing: MutableState<Boolean>,
    eventsRetry: MutableIntState,
    eventsFailed: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Архив",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
        )
        // The button only sets showArchive; it does not touch playback or the timeline window.
        TextButton(onClick = { showArchive.value = true }) { Text("Архив") }
    }
    // Arguments are positional, so their order must match the panel's parameters. The lambdas
    // cover event tap, seek, scrubbing, play toggle, go live, events retry, then panning back and
    // forward by a day. The boolean is true only while windowEnd is before latestWindowEnd.
    RecordingTimelinePanel(
        spans.value,
        position.value,
        timelineLoading.value,
        timelineError.value,
        playing.value,
        quantized,
        windowEnd.longValue,
        events.value,
        { event ->
            playEvent(
                spans,
                windowEnd,
                latestWindowEnd,
                recording,
                scope,
                clipUrl,
                position,
                snackbar,
                mediaScope,
                pendingExports,
                exportProgress,
                exportMutex,
                saver,
                accessToken,
                playbackStart,
                playbackUrl,
                playbackError,
                playing,
                restart,
                pendingSeek,
                archiveSheet,
                controlsVisible,
                controlsGeneration,
                quality,
                event,
            )
        },
        windowEnd.longValue < latestWindowEnd.longValue,
        { seekTo ->
            seek(
                spans,
                windowEnd,
                latestWindowEnd,
                recording,
                scope,
                clipUrl,
                position,
                snackbar,
                mediaScope,
                pendingExports,
                exportProgress,
                exportMutex,
                saver,
                accessToken,
                playbackStart,
                playbackUrl,
                playbackError,
                playing,
                restart,
                pendingSeek,
                archiveSheet,
                controlsVisible,
                controlsGeneration,
                quality,
                seekTo,
            )
            // A seek from the timeline also brings the playback controls back into view.
            revealControls(controlsVisible, controlsGeneration)
        },
        { scrubbing -> timelineScrubbing.value = scrubbing },
        {
            togglePlayback(
                playing,
                playbackError,
                position,
                spans,
                windowEnd,
                latestWindowEnd,
                recording,
                scope,
                clipUrl,
                snackbar,
                mediaScope,
                pendingExports,
                exportProgress,
                exportMutex,
                saver,
                accessToken,
                playbackStart,
                playbackUrl,
                restart,
                pendingSeek,
                archiveSheet,
                controlsVisible,
                controlsGeneration,
                quality,
            )
        },
        {
            goLive(
                recording,
                scope,
                clipUrl,
                position,
                snackbar,
                mediaScope,
                pendingExports,
                exportProgress,
                exportMutex,
                saver,
                accessToken,
                playbackStart,
                playbackUrl,
                playbackError,
                playing,
                restart,
                latestWindowEnd,
                windowEnd,
                pendingSeek,
                archiveSheet,
                controlsVisible,
                controlsGeneration,
            )
        },
        { eventsRetry.intValue = eventsRetry.intValue + 1 },
        { windowEnd.longValue = windowEnd.longValue - 24 * 60 * 60_000L },
        {
            // Moves the window one day forward: 24 * 60 * 60_000 = 86,400,000 ms, the same step
            // the back-pan lambda above subtracts.
            val newEnd = windowEnd.longValue + 24 * 60 * 60_000L
            // Panning past the live edge snaps the window to the current time.
            if (newEnd >= latestWindowEnd.longValue) {
                // The live edge is refreshed to the current time before snapping. The forward-pan
                // flag passed to the timeline then becomes false, and later pans start from this
                // new edge rather than a stale one.
                latestWindowEnd.longValue = Clock.System.now().toEpochMilliseconds()
                windowEnd.longValue = latestWindowEnd.longValue
            } else windowEnd.longValue = newEnd
        },
        modifier = Modifier.padding(horizontal = 12.dp),
    )
    // Read once into a local so the null check below can smart-cast it; a MutableState property
    // cannot be smart-cast.
    val archiveError = playbackError.value
    if (archiveError != null) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(archiveError, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
            // The retry button is offered only when a playback URL exists; otherwise just the
            // error text shows.
            if (playbackUrl.value != null) {
                // Retries by seeking to the current position. When position is null, no seek
                // happens and only the controls are revealed.
                TextButton(onClick = {
                    position.value?.let { seekTarget ->
                        seek(
                            spans,
                            windowEnd,
                            latestWindowEnd,
                            recording,
                            scope,
                            clipUrl,
                            position,
                            snackbar,
                            mediaScope,
                            pendingExports,
                            exportProgress,
                            exportMutex,
                            saver,
                            accessToken,
                            playbackStart,
                            playbackUrl,
                            playbackError,
                            playing,
                            restart,
                            pendingSeek,
                            archiveSheet,
                            controlsVisible,
                            controlsGeneration,
                            quality,
                            seekTarget,
                        )
                    }
                    revealControls(controlsVisible, controlsGeneration)
                }) { Text("Продолжить эфир") }
            }
        }
    }
    // A failed events load takes precedence over the empty-period notice, so an empty list left by
    // a failure is never reported as a period with no events.
    if (eventsFailed.value) {
        TextButton(
            onClick = { eventsRetry.intValue = eventsRetry.intValue + 1 },
            modifier = Modifier.padding(horizontal = 12.dp),
        ) { Text("Таймлайн не загрузился. Повторить") }
    } else if (events.value.isEmpty()) {
        // Shown only when the events load did not fail and the list for the current window is
        // empty.
        Text("За этот период событий нет", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp))
    }
    // Keeps a fixed gap below the panel whether or not the error and events rows are shown.
    Spacer(Modifier.height(16.dp))
}
