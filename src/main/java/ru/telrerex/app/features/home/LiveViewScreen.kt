package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import ru.telrerex.app.VideoFullScreenBackHandler

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveViewScreen(
    title: String,
    streamUrl: String?,
    accessToken: String?,
    whepClient: WhepClient,
    recordingLoader: suspend (fromEpochMillis: Long, toEpochMillis: Long) -> List<RecordingSpan>,
    onBack: () -> Unit,
    eventLoader: suspend (fromEpochMillis: Long, toEpochMillis: Long) -> List<EventDto> = { _, _ -> emptyList() },
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    snackbarHostState: SnackbarHostState? = null,
    snapshotUrl: String? = null,
    clipUrl: String? = null,
    qualityStreams: Map<String, String> = emptyMap(),
    initialSeekMillis: Long? = null,
    subtitle: String = "",
    onFullScreenChanged: (Boolean) -> Unit = {},
    exportScope: CoroutineScope? = null,
    isActive: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    // Exports run in the caller's scope when one is given, so they can outlive this screen.
    val mediaScope = exportScope ?: scope
    // A local host is used when the caller gives none, so snackbars still have somewhere to show.
    val snackbar = snackbarHostState ?: remember { SnackbarHostState() }
    val saver = rememberMediaSaver()
    var fullScreen by remember { mutableStateOf(false) }
    // "source" matches the first key of the quality sheet, which is always enabled.
    var quality by remember { mutableStateOf("source") }
    var qualitySheet by remember { mutableStateOf(false) }
    var speedSheet by remember { mutableStateOf(false) }
    var speed by remember { mutableFloatStateOf(1f) }
    var controlsVisible by remember { mutableStateOf(true) }
    // Each reveal bumps the generation so the auto-hide timer restarts.
    var controlsGeneration by remember { mutableIntStateOf(0) }
    var liveGeneration by remember { mutableIntStateOf(0) }
    var archiveSheet by remember { mutableStateOf(false) }
    var clipDialog by remember { mutableStateOf(false) }
    var clipStart by remember { mutableLongStateOf(0L) }
    var clipEnd by remember { mutableLongStateOf(0L) }
    // true while picking the start of the interval, false for the end, null when no picker is open.
    var pickingClipStart by remember { mutableStateOf<Boolean?>(null) }
    var clipExporting by remember { mutableStateOf(false) }
    var clipError by remember { mutableStateOf<String?>(null) }
    var events by remember { mutableStateOf(emptyList<EventDto>()) }
    var eventsError by remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf<ClipRecording?>(null) }
    var snapshotSaving by remember { mutableStateOf(false) }
    var recordingSeconds by remember { mutableLongStateOf(0L) }
    var pendingExports by remember { mutableIntStateOf(0) }
    var exportProgress by remember { mutableStateOf(MediaSaveProgress()) }
    // A counter rather than a flag, so overlapping exports keep the progress bar until the last
    // one finishes.
    val exporting = pendingExports > 0
    val exportMutex = remember { Mutex() }
    // Taken once at first composition. It is refreshed only when a seek recomputes the window.
    var latestWindowEnd by remember { mutableLongStateOf(Clock.System.now().toEpochMilliseconds()) }
    var windowEnd by remember { mutableLongStateOf(latestWindowEnd) }
    var spans by remember { mutableStateOf(emptyList<RecordingSpan>()) }
    var loadedWindowEnd by remember { mutableStateOf<Long?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var playbackError by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Starts with the caller's initial seek, which is applied after the first successful spans
    // load.
    var pendingSeek by remember { mutableStateOf(initialSeekMillis) }
    var playbackStart by remember { mutableStateOf<Long?>(null) }
    var position by remember { mutableStateOf<Long?>(null) }
    var playbackUrl by remember { mutableStateOf<String?>(null) }
    var playing by remember { mutableStateOf(true) }
    var muted by remember { mutableStateOf(false) }
    var restart by remember { mutableIntStateOf(0) }
    var dateTimeDialog by remember { mutableStateOf(false) }
    var videoTransform by remember { mutableStateOf(VideoTransform()) }
    var videoSize by remember { mutableStateOf(IntSize.Zero) }

    // Leaving full screen also resets zoom and pan, so the inline player starts unscaled.
    VideoFullScreenBackHandler(fullScreen) {
        fullScreen = false
        videoTransform = VideoTransform()
    }

    // The timeline covers the 24 hours before the window end.
    val windowStart = windowEnd - 86_400_000L

    LaunchedEffect(controlsVisible, controlsGeneration, fullScreen, isActive) {
        if (controlsVisible) {
            // Any change to the keys restarts this wait. Controls therefore hide 3 s after the
            // last reveal or full-screen switch.
            delay(3_000L)
            controlsVisible = false
        }
    }

    LaunchedEffect(windowEnd, reload, isActive) {
        if (!isActive) return@LaunchedEffect
        // Events of the previous window are dropped at once, so a slow load never shows them
        // against the new range.
        events = emptyList()
        eventsError = false
        try {
            events = eventLoader(windowStart, windowEnd)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            events = emptyList()
            eventsError = true
        }
    }

    // The full-screen state is only reported while active, so an inactive instance does not change
    // the caller's window mode.
    LaunchedEffect(fullScreen, isActive) {
        if (isActive) {
            onFullScreenChanged(fullScreen)
            revealControls()
        }
    }

    // `onDispose` sees the `isActive` of the composition that created it. Only the instance that
    // was active reports `false`, so the caller never stays in full screen after this screen
    // leaves or goes inactive.
    DisposableEffect(isActive) {
        onDispose {
            if (isActive) onFullScreenChanged(false)
        }
    }

    LaunchedEffect(windowEnd, reload, isActive) {
        if (!isActive) return@LaunchedEffect
        loading = true
        error = null
        // Spans of another window must not stay visible while the new one loads.
        if (loadedWindowEnd != windowEnd) {
            spans = emptyList()
        }
        try {
            spans = recordingLoader(windowStart, windowEnd)
            // Recorded only on success. A reload of the same window keeps its spans on screen, but
            // after a failure the next window change clears them.
            loadedWindowEnd = windowEnd
            // The seek is taken only after the spans load, so a failed load leaves it pending and
            // the next reload tries again. It is cleared before `seek` so a seek that triggers
            // another load does not run it twice.
            pendingSeek?.let { target ->
                pendingSeek = null
                seek(target)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            error = "Не удалось загрузить архив. Попробуйте ещё раз"
        } finally {
            loading = false
        }
    }

    // Keyed on the argument, so a new initial seek from the caller recentres the window again.
    LaunchedEffect(initialSeekMillis) {
        initialSeekMillis?.let { target ->
            latestWindowEnd = Clock.System.now().toEpochMilliseconds()
            pendingSeek = target
            // Centres the 24-hour window on the target but never past now. Target 10:00 with now
            // 15:00 gives 22:00, capped to 15:00, so the window is 15:00 the day before to 15:00
            // today.
            windowEnd = minOf(target + 43_200_000L, latestWindowEnd)
            // Bumped so the load reruns even when `windowEnd` comes out unchanged, since a
            // same-value write does not restart the effect keyed on it.
            reload += 1
        }
    }

    // An active recording is closed at the elapsed time when the screen leaves or turns inactive,
    // so it is not left open.
    DisposableEffect(isActive) {
        onDispose {
            if (isActive) {
                recording?.let { active ->
                    stopRecording(
                        active.startMillis +
                            active.elapsedMillis(Clock.System.now().toEpochMilliseconds(), position),
                    )
                }
            }
        }
    }

    // A clip recording is stopped automatically after 10 minutes.
    LaunchedEffect(recording) {
        val active = recording ?: return@LaunchedEffect
        // The loop ends once `recording` is replaced or cleared. Elapsed time is polled every 250
        // ms.
        while (recording == active) {
            recordingSeconds =
                active.elapsedMillis(Clock.System.now().toEpochMilliseconds(), position) / 1000L
            if (recordingSeconds >= 600L) {
                // The end is fixed at exactly 600 000 ms after the start, so a tick that lands a
                // little past ten minutes does not lengthen the clip.
                stopRecording(active.startMillis + 600_000L)
                break
            }
            delay(250L)
        }
    }

    Scaffold(
        bottomBar = {
            if (!fullScreen) {
                Column(modifier = Modifier.navigationBarsPadding()) {
                    if (exporting) {
                        MediaExportProgress(exportProgress)
                    }
                    actionBar()
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = if (fullScreen) Color.Black else MaterialTheme.colorScheme.surface,
        contentWindowInsets = if (fullScreen) WindowInsets(0) else ScaffoldDefaults.contentWindowInsets,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            if (!fullScreen) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(title, style = MaterialTheme.typography.titleMedium)
                        if (subtitle.isNotEmpty()) {
                            Text(subtitle, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    if (actionLabel != null && onAction != null) {
                        TextButton(onClick = onAction) { Text(actionLabel) }
                    }
                }
            }
            if (loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            error?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error)
            }
        }
    }

    if (archiveSheet) {
        ModalBottomSheet(
            onDismissRequest = { archiveSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                archivePanel()
            }
        }
    }

    if (qualitySheet) {
        ModalBottomSheet(onDismissRequest = { qualitySheet = false }) {
            Text(
                "Разрешение",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            for ((key, label) in listOf("source" to "HD · исходное", "480" to "SD · до 480p")) {
                TextButton(
                    onClick = {
                        quality = key
                        qualitySheet = false
                        position?.let { seek(it) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    // The source stream is always there; other qualities only when the server offers them.
                    enabled = key == "source" || qualityStreams[key] != null,
                ) {
                    Text(label, fontWeight = if (quality == key) FontWeight.Bold else FontWeight.Normal)
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    if (speedSheet) {
        ModalBottomSheet(onDismissRequest = { speedSheet = false }) {
            Text(
                "Скорость воспроизведения",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            for (value in listOf(0.5f, 1f, 1.5f, 2f, 4f)) {
                TextButton(
                    onClick = {
                        speed = value
                        speedSheet = false
                        revealControls()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("${value}x", fontWeight = if (speed == value) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }

    if (dateTimeDialog) {
        // Opens at the current playback position, or at the window end when nothing is playing.
        ArchiveDateTimeDialog(position ?: windowEnd, { dateTimeDialog = false }) { millis ->
            latestWindowEnd = Clock.System.now().toEpochMilliseconds()
            dateTimeDialog = false
            archiveSheet = false
            revealControls()
            pendingSeek = millis
            // Same centring as the initial seek. Picking 03:00 when now is 20:00 gives an end of
            // 15:00 and a window that starts at 15:00 the day before.
            windowEnd = minOf(millis + 43_200_000L, latestWindowEnd)
            // Forces a reload when the new `windowEnd` equals the old one, so the pending seek is
            // still applied.
            reload += 1
        }
    }

    if (clipDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!clipExporting) {
                    clipDialog = false
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { exportClip(clipStart, clipEnd) },
                    enabled = !clipExporting && clipEnd > clipStart && clipEnd - clipStart <= 600_000L,
                ) {
                    Text("Сохранить")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { clipDialog = false },
                    enabled = !clipExporting,
                ) {
                    Text("Отмена")
                }
            },
            title = { Text("Клип") },
            text = {
                Column {
                    Text("Выберите начало и конец. Максимум 10 минут.")
                    TextButton(
                        onClick = { pickingClipStart = true },
                        enabled = !clipExporting,
                    ) {
                        Text("С: " + formatRecordingDateTime(clipStart))
                    }
                    TextButton(
                        onClick = { pickingClipStart = false },
                        enabled = !clipExporting,
                    ) {
                        Text("До: " + formatRecordingDateTime(clipEnd))
                    }
                    clipError?.let { message ->
                        Text(message, color = MaterialTheme.colorScheme.error)
                    }
                    if (clipExporting) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    }
                }
            },
        )
    }

    pickingClipStart?.let { pickingStart ->
        ArchiveDateTimeDialog(
            if (pickingStart) clipStart else clipEnd,
            { pickingClipStart = null },
            if (pickingStart) "Начало интервала" else "Конец интервала",
        ) { millis ->
            if (pickingStart) {
                clipStart = millis
            } else {
                clipEnd = millis
            }
            pickingClipStart = null
            // Any new pick clears the previous export error, since it may no longer apply to the
            // new interval.
            clipError = null
        }
    }
}
