/*
 * Shows one camera either as a live stream or as recorded archive playback, with a 24-hour
 * recording timeline, an event list, snapshots, clip recording and interval export. LiveViewScreen
 * remembers every piece of state as a Compose state object and hands those objects to top-level
 * helpers such as seek, goLive, togglePlayback, stopRecording and save, which read and write them
 * directly, so a change made by any helper recomposes the screen. The player mode follows
 * playbackUrl: null shows the live VideoPlayer, and non-null shows RecordedVideoPlayer keyed on
 * the URL and on the restart counter that seek bumps. Effects keyed on the window end and a reload
 * counter fetch spans and events, and a seek requested before spans arrive waits in pendingSeek
 * until they do. Downloads go through save, which queues them behind one mutex and counts the
 * pending ones for the progress bar.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.DoorFront
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import io.ktor.http.URLBuilder
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.telrerex.app.VideoFullScreenBackHandler
import ru.telrerex.app.ui.components.TelreRexTopBar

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
    // UI coroutine scope tied to this composition; snackbars, recording preparation and clip
    // export launch here and stop when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Exports run in the caller's scope when one is given, so they can outlive this screen.
    val mediaScope = exportScope ?: scope
    // Falls back to a screen-local host when the caller does not share one; the remembered
    // instance survives recomposition.
    val snackbar = snackbarHostState ?: remember { SnackbarHostState() }
    val saver = rememberMediaSaver()
    // Each state is remembered as an object plus a delegated var over it: the var is used inside
    // this function, the object is passed to helpers, and both read and write the same value.
    val fullScreenState = remember { mutableStateOf(false) }; var fullScreen by fullScreenState
    // "source" selects the original stream and "480" the reduced one; archive URLs receive the key
    // through toIntOrNull, so "source" gives null and "480" gives 480.
    val qualityState = remember { mutableStateOf("source") }; var quality by qualityState
    val qualitySheetState = remember { mutableStateOf(false) }; var qualitySheet by qualitySheetState
    val speedSheetState = remember { mutableStateOf(false) }; var speedSheet by speedSheetState
    val speedState = remember { mutableFloatStateOf(1f) }; var speed by speedState
    val controlsVisibleState = remember { mutableStateOf(true) }; var controlsVisible by controlsVisibleState
    // Each reveal bumps the generation so the auto-hide timer restarts.
    val controlsGenerationState = remember { mutableIntStateOf(0) }; var controlsGeneration by controlsGenerationState
    var liveGeneration by remember { mutableIntStateOf(0) }
    // Opened by the history button in fullscreen, where the inline archive panel is not composed;
    // goLive, an accepted date pick and a successfully played event close it.
    val archiveSheetState = remember { mutableStateOf(false) }; var archiveSheet by archiveSheetState
    val clipDialogState = remember { mutableStateOf(false) }; var clipDialog by clipDialogState
    // Clip interval bounds in epoch milliseconds, filled by chooseExport and edited through the
    // date/time pickers of the clip dialog.
    val clipStartState = remember { mutableLongStateOf(0L) }; var clipStart by clipStartState
    val clipEndState = remember { mutableLongStateOf(0L) }; var clipEnd by clipEndState
    // true while picking the start of the interval, false for the end, null when no picker is open.
    var pickingClipStart by remember { mutableStateOf<Boolean?>(null) }
    val clipExportingState = remember { mutableStateOf(false) }; var clipExporting by clipExportingState
    val clipErrorState = remember { mutableStateOf<String?>(null) }; var clipError by clipErrorState
    val eventsState = remember { mutableStateOf(emptyList<EventDto>()) }; var events by eventsState
    val eventsErrorState = remember { mutableStateOf(false) }; var eventsError by eventsErrorState
    // Non-null while a clip is being recorded; replacing or clearing it ends the tick loop of the
    // recording effect.
    val recordingState = remember { mutableStateOf<ClipRecording?>(null) }; var recording by recordingState
    var snapshotSaving by remember { mutableStateOf(false) }
    val recordingSecondsState = remember { mutableLongStateOf(0L) }; var recordingSeconds by recordingSecondsState
    // Counts exports that are queued or running; save increments it before launching and
    // decrements it in finally.
    val pendingExportsState = remember { mutableIntStateOf(0) }; var pendingExports by pendingExportsState
    val exportProgressState = remember { mutableStateOf(MediaSaveProgress()) }; var exportProgress by exportProgressState
    // Recomputed on each recomposition, so the progress bar and the busy state follow the counter
    // without extra state.
    val exporting = pendingExports > 0
    // Shared by every save call from this screen, so downloads run one after another.
    val exportMutex = remember { Mutex() }
    // Newest instant the timeline may reach; refreshed from the clock by goLive, by date picks, by
    // the initial seek and when panning forward reaches it.
    val latestWindowEndState = remember { mutableLongStateOf(Clock.System.now().toEpochMilliseconds()) }; var latestWindowEnd by latestWindowEndState
    // End of the displayed 24-hour window; it starts at the live edge and changes by panning, by
    // goLive, by date picks and by the initial seek.
    val windowEndState = remember { mutableLongStateOf(latestWindowEnd) }; var windowEnd by windowEndState
    val spansState = remember { mutableStateOf(emptyList<RecordingSpan>()) }; var spans by spansState
    // Window end whose spans are currently shown; lets a reload of the same window keep the old
    // spans on screen while it loads.
    var loadedWindowEnd by remember { mutableStateOf<Long?>(null) }
    // Starts true so the timeline shows its loading state before the first spans request finishes.
    val loadingState = remember { mutableStateOf(true) }; var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    // Text shown over the video and in the archive panel; while non-null, every action in the
    // action bar is marked busy.
    val playbackErrorState = remember { mutableStateOf<String?>(null) }; var playbackError by playbackErrorState
    val reloadState = remember { mutableIntStateOf(0) }; var reload by reloadState
    // Archive time to seek to once spans for the new window have loaded; the spans effect consumes
    // it and sets it back to null.
    val pendingSeekState = remember { mutableStateOf(initialSeekMillis) }; var pendingSeek by pendingSeekState
    // Start of the recorded chunk being played; seek sets it, and the recorded player adds its own
    // offset to it to compute the position.
    val playbackStartState = remember { mutableStateOf<Long?>(null) }; var playbackStart by playbackStartState
    // Current archive time in milliseconds, or null while the live stream is shown; the top-left
    // badge and the ±10 s buttons depend on it.
    val positionState = remember { mutableStateOf<Long?>(null) }; var position by positionState
    // URL of the recorded chunk; null makes the content show the live player instead.
    val playbackUrlState = remember { mutableStateOf<String?>(null) }; var playbackUrl by playbackUrlState
    val playingState = remember { mutableStateOf(true) }; var playing by playingState
    var muted by remember { mutableStateOf(false) }
    // Part of the recorded player's key, so bumping it recreates the player even when seek
    // produces the same URL; callbacks from an older instance compare against it and are ignored.
    val restartState = remember { mutableIntStateOf(0) }; var restart by restartState
    val dateTimeDialogState = remember { mutableStateOf(false) }; var dateTimeDialog by dateTimeDialogState
    // Zoom and pan of the video; reset whenever fullscreen is left or the rotation changes.
    val videoTransformState = remember { mutableStateOf(VideoTransform()) }; var videoTransform by videoTransformState
    val videoSizeState = remember { mutableStateOf(IntSize.Zero) }; var videoSize by videoSizeState
    // Quarter turns of the video, kept in 0..3 by the rotate buttons.
    val rotationQuarterState = remember { mutableIntStateOf(0) }
    // True while saver.prepare runs for a new recording; the action bar counts it as busy.
    val preparingRecordingState = remember { mutableStateOf(false) }
    // True while the timeline is being dragged; the recorded player pauses and ignores position
    // reports meanwhile.
    val timelineScrubbingState = remember { mutableStateOf(false) }

    // The back action leaves fullscreen and resets zoom and pan instead of leaving the screen.
    VideoFullScreenBackHandler(fullScreen) {
        fullScreen = false
        videoTransform = VideoTransform()
    }

    // The timeline covers the 24 hours before the window end.
    val windowStart = windowEnd - 86_400_000L

    // Local wrappers bind the remembered state objects, so code in this function calls the helpers
    // with only the changing argument.
    fun revealControls() {
        revealControls(controlsVisibleState, controlsGenerationState)
    }

    // Callers here pass the end time explicitly; the action bar's path lets the helper read the
    // clock through its default.
    fun stopRecording(endMillis: Long) {
        stopRecording(scope, clipUrl, recordingState, positionState, snackbar, mediaScope, pendingExportsState, exportProgressState, exportMutex, saver, accessToken, endMillis)
    }

    fun seek(timestamp: Long) {
        seek(
            spansState, windowEndState, latestWindowEndState, recordingState, scope, clipUrl, positionState, snackbar,
            mediaScope, pendingExportsState, exportProgressState, exportMutex, saver, accessToken, playbackStartState,
            playbackUrlState, playbackErrorState, playingState, restartState, pendingSeekState, archiveSheetState,
            controlsVisibleState, controlsGenerationState, qualityState, timestamp,
        )
    }

    // The flag is raised before the coroutine starts, so the dialog's buttons are disabled from
    // the next frame while the export runs.
    fun exportClip() {
        clipExporting = true
        scope.launch {
            exportSelectedClip(
                recordingLoader, clipUrl, clipStartState, clipEndState, clipErrorState, mediaScope, pendingExportsState,
                exportProgressState, exportMutex, scope, saver, accessToken, snackbar, clipDialogState, clipExportingState,
            )
        }
    }

    // Composable wrappers let the bottom bar and the archive sheet place the same content without
    // repeating the long argument lists.
    @Composable
    fun actionBar() {
        actionBar(
            exporting, snapshotUrl, clipUrl, qualityStreams, mediaScope, exportMutex, saver, accessToken, scope, snackbar,
            recordingState, recordingSecondsState, preparingRecordingState, timelineScrubbingState, playbackErrorState,
            qualityState, positionState, pendingExportsState, exportProgressState, controlsVisibleState,
            controlsGenerationState, playbackUrlState, qualitySheetState, spansState, windowEndState, clipEndState,
            clipStartState, clipErrorState, clipDialogState,
        )
    }

    @Composable
    fun archivePanel() {
        archivePanel(
            windowStart, scope, snackbar, clipUrl, mediaScope, exportMutex, saver, accessToken, dateTimeDialogState,
            spansState, positionState, loadingState, errorState, playingState, windowEndState, eventsState,
            latestWindowEndState, recordingState, pendingExportsState, exportProgressState, playbackStartState,
            playbackUrlState, playbackErrorState, restartState, pendingSeekState, archiveSheetState, controlsVisibleState,
            controlsGenerationState, qualityState, timelineScrubbingState, reloadState, eventsErrorState,
        )
    }

    // Any change of a key cancels the pending delay and starts a new one, so each reveal,
    // fullscreen switch or activity change gives a fresh 3 s before the controls hide; hidden
    // controls start no timer.
    LaunchedEffect(controlsVisible, controlsGeneration, fullScreen, isActive) {
        if (controlsVisible) {
            delay(3_000L)
            controlsVisible = false
        }
    }

    // Reruns whenever the window moves or a reload is requested, and does nothing while the screen
    // is inactive. Old events are cleared first so events of the previous window never show
    // against the new timeline; windowStart is the value from the composition that launched the
    // effect.
    LaunchedEffect(windowEnd, reload, isActive) {
        if (!isActive) return@LaunchedEffect
        events = emptyList()
        eventsError = false
        try {
            events = eventLoader(windowStart, windowEnd)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // A failure raises the flag that swaps the empty-period notice for a retry button in
            // the archive panel.
            events = emptyList()
            eventsError = true
        }
    }

    // Reports fullscreen to the caller on activation and on every switch, and reveals the controls
    // each time.
    LaunchedEffect(fullScreen, isActive) {
        if (isActive) {
            onFullScreenChanged(fullScreen)
            revealControls()
        }
    }

    // The dispose block sees the isActive value this effect was created with, so when an active
    // screen becomes inactive or leaves composition, the caller is told fullscreen is off.
    DisposableEffect(isActive) {
        onDispose {
            if (isActive) onFullScreenChanged(false)
        }
    }

    // Same keys as the events effect, so a window move or reload fetches spans and events
    // together.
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
            loadedWindowEnd = windowEnd
            // A pending seek needs the new spans to find its recording, so it runs only after a
            // successful load; it is cleared before seeking so a later reload does not repeat it,
            // and after a failure it waits for the next successful load.
            pendingSeek?.let { target ->
                pendingSeek = null
                seek(target)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // The message appears in the timeline panel; spans keep whatever they held before the
            // failed attempt.
            error = "Не удалось загрузить архив. Попробуйте ещё раз"
        } finally {
            // Runs on cancellation as well; a restarted effect sets loading back to true at once.
            loading = false
        }
    }

    // Centres the requested time in the window: the end is the target plus 12 hours, capped at
    // now. With the target 30 hours ago the end falls 18 hours ago and the window covers 42 to 18
    // hours ago; with the target 2 hours ago the end is now. The reload bump makes the spans
    // effect run even if the end did not change, and the seek itself waits in pendingSeek.
    LaunchedEffect(initialSeekMillis) {
        initialSeekMillis?.let { target ->
            latestWindowEnd = Clock.System.now().toEpochMilliseconds()
            pendingSeek = target
            windowEnd = minOf(target + 43_200_000L, latestWindowEnd)
            reload += 1
        }
    }

    // When an active screen is disposed or deactivated mid-recording, the recording is stopped at
    // its start plus the elapsed time for the current clock and position, going through the usual
    // stop path that queues the export.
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
        // The loop reads the state each pass, so clearing or replacing the recording ends it; a
        // new recording also restarts the effect because it is the key.
        val active = recording ?: return@LaunchedEffect
        while (recording == active) {
            // Updated every 250 ms; the action bar reads it during composition to show the running
            // time.
            recordingSeconds =
                active.elapsedMillis(Clock.System.now().toEpochMilliseconds(), position) / 1000L
            // At 600 s the end is fixed at start plus MaxClipDurationMillis rather than the
            // current time, so a tick that arrives late does not lengthen the clip.
            if (recordingSeconds >= 600L) {
                stopRecording(active.startMillis + MaxClipDurationMillis)
                break
            }
            delay(250L)
        }
    }

    // In fullscreen the bottom bar is dropped, the background is black and the insets are zero, so
    // the video box can take the whole window.
    Scaffold(
        bottomBar = {
            if (!fullScreen) {
                Column(modifier = Modifier.navigationBarsPadding()) {
                    // Progress sits above the action bar while any export is queued or running; in
                    // fullscreen the content draws its own overlay instead.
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
        LiveViewScreenContent(
            title, onBack, subtitle, fullScreenState, videoSizeState, videoTransformState, rotationQuarterState, exporting,
            isActive, accessToken, scope, snackbar, clipUrl, mediaScope, exportMutex, saver, streamUrl, qualityStreams,
            playbackUrlState, restartState, playbackStartState, spansState, playingState, timelineScrubbingState,
            speedState, positionState, windowEndState, latestWindowEndState, recordingState, pendingExportsState,
            exportProgressState, playbackErrorState, pendingSeekState, archiveSheetState, controlsVisibleState,
            controlsGenerationState, qualityState, whepClient, actionLabel, onAction, speedSheetState, snapshotUrl,
            recordingSecondsState, preparingRecordingState, qualitySheetState, clipEndState, clipStartState,
            clipErrorState, clipDialogState, windowStart, dateTimeDialogState, loadingState, errorState, eventsState,
            reloadState, eventsErrorState, padding,
        )
    }

    // Holds the archive panel while in fullscreen; the height cap with scrolling keeps the
    // timeline and event list inside the sheet.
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

    // Choosing a quality re-seeks to the current archive time so the recorded URL is rebuilt with
    // the new key; in live mode position is null, and the content simply picks the live URL for
    // the new key.
    if (qualitySheet) {
        ModalBottomSheet(onDismissRequest = { qualitySheet = false }) {
            Text(
                "Разрешение",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            // Each key is paired with its label; the selected key is shown bold.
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
            // Float values print with a decimal, so the buttons read 0.5x, 1.0x, 1.5x, 2.0x and
            // 4.0x; the bold one equals the current speed.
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

    // The picker opens at the archive position, or at the window end when live. An accepted time
    // closes the picker and the archive sheet, centres a new window on it as the initial seek
    // does, and leaves the seek in pendingSeek until that window's spans load.
    if (dateTimeDialog) {
        ArchiveDateTimeDialog(position ?: windowEnd, { dateTimeDialog = false }) { millis ->
            latestWindowEnd = Clock.System.now().toEpochMilliseconds()
            dateTimeDialog = false
            archiveSheet = false
            revealControls()
            pendingSeek = millis
            windowEnd = minOf(millis + 43_200_000L, latestWindowEnd)
            // The bump makes the spans effect rerun even when the capped window end equals the
            // current one.
            reload += 1
        }
    }

    // The dialog cannot be dismissed while an export runs. Confirm needs a positive length no
    // larger than MaxClipDurationMillis: equal bounds such as 1_000_000 and 1_000_000, or an end
    // before the start, keep it disabled.
    if (clipDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!clipExporting) {
                    clipDialog = false
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { exportClip() },
                    enabled = !clipExporting && clipEnd > clipStart && clipEnd - clipStart <= MaxClipDurationMillis,
                    content = downloadLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { clipDialog = false },
                    enabled = !clipExporting,
                    content = cancelLabel,
                )
            },
            title = downloadIntervalLabel,
            text = {
                Column {
                    // The two buttons below open the shared date/time picker for the start or for
                    // the end.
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
                    // Shows the error set during export; choosing either bound again clears it.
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

    // Reuses the archive date/time dialog with its own title; the chosen value is stored without
    // checks, since the confirm button's rule decides whether the interval can be exported.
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
            clipError = null
        }
    }
}

/**
 * Ends the active recording, turns it into a clip and queues the clip's download; returns at once
 * when nothing is recording.
 */
private fun stopRecording(
    scope: CoroutineScope,
    baseUrl: String?,
    recordingState: MutableState<ClipRecording?>,
    positionState: MutableState<Long?>,
    snackbar: SnackbarHostState,
    saveScope: CoroutineScope,
    pendingExports: MutableIntState,
    progress: MutableState<MediaSaveProgress>,
    mutex: Mutex,
    saver: MediaSaver,
    accessToken: String?,
    nowMillis: Long = Clock.System.now().toEpochMilliseconds(),
) {
    val recording = activeRecording(recordingState) ?: return
    // Cleared before anything else, so the recording tick loop stops and a second call finds no
    // recording.
    setRecording(recordingState, null)
    // The archive position is kept within ten minutes of the clip start.
    val clip = recording.clipAt(nowMillis, position(positionState)?.coerceIn(recording.startMillis - MaxClipDurationMillis, recording.startMillis + MaxClipDurationMillis))
    // clipAt rejected the interval; the snackbar says it is longer than the limit when the elapsed
    // time exceeds MaxClipDurationMillis, and otherwise that it is shorter than a second.
    if (clip == null) {
        scope.launch {
            snackbar.showSnackbar(if (recording.elapsedMillis(nowMillis, position(positionState)) > MaxClipDurationMillis) "Максимальная длина фрагмента — 10 минут" else "Длина фрагмента должна быть не меньше секунды")
        }
        return
    }
    // Without a base URL the recording, already cleared above, is dropped with no message.
    val clipUrl = baseUrl?.let(clip::url) ?: return
    // The file is named after the clip start, e.g. Periskop_1000000.mp4 for a clip starting at
    // 1_000_000 ms. Live recordings wait 1.5 s inside the export lock before downloading; archive
    // recordings start at once.
    save(
        saveScope,
        pendingExports,
        progress,
        mutex,
        scope,
        saver,
        accessToken,
        snackbar,
        clipUrl,
        "Periskop_${clip.startMillis}.mp4",
        "video/mp4",
        delayMillis = if (recording.fromArchive) 0L else 1500L,
    )
}

/**
 * Begins a clip recording once the saver is prepared; the preparing flag keeps the action bar busy
 * until the coroutine ends either way.
 */
private fun startRecording(
    scope: CoroutineScope,
    preparingState: MutableState<Boolean>,
    saver: MediaSaver,
    snackbar: SnackbarHostState,
    playbackUrlState: MutableState<String?>,
    positionState: MutableState<Long?>,
    recordingState: MutableState<ClipRecording?>,
    recordingSecondsState: MutableLongState,
) {
    setPreparingRecording(preparingState, true)
    scope.launch {
        try {
            // Any failure here shows the snackbar asking to allow file saving, and no recording
            // starts.
            saver.prepare()
            // A recorded URL means archive playback, so the clip starts at the archive position;
            // live clips start at the current clock.
            val fromArchive = playbackUrl(playbackUrlState) != null
            val startMillis = if (fromArchive) position(positionState) else Clock.System.now().toEpochMilliseconds()
            // In archive mode with no known position no recording starts and no message is shown.
            if (startMillis != null) {
                setRecording(recordingState, ClipRecording(startMillis, fromArchive))
                setRecordingSeconds(recordingSecondsState, 0)
            }
        }
        catch (error: CancellationException) {
            throw error
        }
        catch (_: Exception) {
            snackbar.showSnackbar("Разрешите сохранение файлов")
        }
        finally {
            setPreparingRecording(preparingState, false)
        }
    }
}

/**
 * Bumping the counter restarts the 3 s hide timer even when the controls are already visible,
 * because the auto-hide effect is keyed on it.
 */
internal fun revealControls(controlsVisible: MutableState<Boolean>, controlsTickState: MutableIntState) {
    setControlsVisible(controlsVisible, true)
    setControlsTick(controlsTickState, controlsTick(controlsTickState) + 1)
}

/**
 * Queues a JPEG download of the current frame and reveals the controls; returns without doing
 * anything when no snapshot URL is given.
 */
private fun snapshot(
    url: String?,
    positionState: MutableState<Long?>,
    scope: CoroutineScope,
    pendingExports: MutableIntState,
    progress: MutableState<MediaSaveProgress>,
    mutex: Mutex,
    uiScope: CoroutineScope,
    saver: MediaSaver,
    accessToken: String?,
    snackbar: SnackbarHostState,
    controlsVisible: MutableState<Boolean>,
    controlsTickState: MutableIntState,
) {
    val baseUrl = url ?: return
    val frameUrl = URLBuilder(baseUrl).apply {
        // set replaces any value of the same name already in the base URL.
        parameters.set("refresh", "1")

        // In archive mode "at" carries the position as ISO-8601 UTC text from Instant.toString;
        // live snapshots omit it.
        position(positionState)?.let { timestamp ->
            parameters.set("at", Instant.fromEpochMilliseconds(timestamp).toString())
        }
    }.buildString()
    // The file name uses the archive position, or the current clock when live, in epoch
    // milliseconds.
    save(
        scope,
        pendingExports,
        progress,
        mutex,
        uiScope,
        saver,
        accessToken,
        snackbar,
        frameUrl,
        "Periskop_${position(positionState) ?: Clock.System.now().toEpochMilliseconds()}.jpg",
        "image/jpeg",
    )
    revealControls(controlsVisible, controlsTickState)
}

/**
 * Prepares the interval export dialog with a one-minute interval ending at the best known time and
 * no error.
 */
private fun chooseExport(
    positionState: MutableState<Long?>,
    spansState: MutableState<List<RecordingSpan>>,
    fallbackEnd: MutableLongState,
    exportEndState: MutableLongState,
    exportStartState: MutableLongState,
    exportError: MutableState<String?>,
    exportOpen: MutableState<Boolean>,
) {
    // The export end falls back from the player position, to the latest span end, to the window
    // end.
    val selectedEnd = position(positionState)
        ?: spans(spansState).maxOfOrNull(RecordingSpan::endMillis)
        ?: windowEndMillis(fallbackEnd)

    setExportEnd(exportEndState, selectedEnd)
    // Example: an end of 1_000_000 ms gives a start of 940_000 ms; the end is read back from the
    // state just written.
    setExportStart(exportStartState, exportEnd(exportEndState) - 60_000L)
    setExportError(exportError, null)
    setExportOpen(exportOpen, true)
}

/**
 * Returns to the live stream. A recording made from the archive is stopped first, since its
 * archive timeline ends here; a live recording keeps running.
 */
private fun goLive(
    recordingState: MutableState<ClipRecording?>,
    scope: CoroutineScope,
    baseUrl: String?,
    positionState: MutableState<Long?>,
    snackbar: SnackbarHostState,
    saveScope: CoroutineScope,
    pendingExports: MutableIntState,
    progress: MutableState<MediaSaveProgress>,
    mutex: Mutex,
    saver: MediaSaver,
    accessToken: String?,
    seekTargetState: MutableState<Long?>,
    playbackUrlState: MutableState<String?>,
    errorTextState: MutableState<String?>,
    playingState: MutableState<Boolean>,
    generationState: MutableIntState,
    liveEdgeState: MutableLongState,
    windowEndState: MutableLongState,
    pendingSeekState: MutableState<Long?>,
    archiveSheetState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    controlsTickState: MutableIntState,
) {
    if (activeRecording(recordingState)?.fromArchive == true) stopRecording(scope, baseUrl, recordingState, positionState, snackbar, saveScope, pendingExports, progress, mutex, saver, accessToken)
    setSeekTarget(seekTargetState, null)
    // Clearing position and URL is what switches the content to the live player and the badge to
    // the live label.
    setPosition(positionState, null)
    setPlaybackUrl(playbackUrlState, null)
    setErrorText(errorTextState, null)
    setPlaying(playingState, true)
    // Bumped as in seek, so callbacks from a recorded player still in flight see a stale key.
    setGeneration(generationState, generation(generationState) + 1)
    // Moving the window end to now also triggers the spans and events effects when the value
    // changes.
    setLiveEdgeMillis(liveEdgeState, Clock.System.now().toEpochMilliseconds())
    // The window end is set to the same instant as the live edge, not a second clock read.
    setWindowEndMillis(windowEndState, liveEdgeMillis(liveEdgeState))
    setPendingSeek(pendingSeekState, null)
    setArchiveSheetOpen(archiveSheetState, false)
    revealControls(controlsVisible, controlsTickState)
}

/**
 * Moves playback to a timestamp. Callers pass playbackStart as seekTargetState, the restart
 * counter as generationState and the playback error as errorTextState.
 */
private fun seek(
    spansState: MutableState<List<RecordingSpan>>,
    windowEndState: MutableLongState,
    liveEdgeState: MutableLongState,
    recordingState: MutableState<ClipRecording?>,
    scope: CoroutineScope,
    baseUrl: String?,
    positionState: MutableState<Long?>,
    snackbar: SnackbarHostState,
    saveScope: CoroutineScope,
    pendingExports: MutableIntState,
    progress: MutableState<MediaSaveProgress>,
    mutex: Mutex,
    saver: MediaSaver,
    accessToken: String?,
    seekTargetState: MutableState<Long?>,
    playbackUrlState: MutableState<String?>,
    errorTextState: MutableState<String?>,
    playingState: MutableState<Boolean>,
    generationState: MutableIntState,
    pendingSeekState: MutableState<Long?>,
    archiveSheetState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    controlsTickState: MutableIntState,
    qualityState: MutableState<String>,
    timestamp: Long,
) {
    // The flag tells whether the window end has caught up with the live edge. Note that goLive
    // also moves the window end to now.
    if (spans(spansState).isAtLiveEdge(timestamp, windowEndMillis(windowEndState) >= liveEdgeMillis(liveEdgeState))) {
        goLive(recordingState, scope, baseUrl, positionState, snackbar, saveScope, pendingExports, progress, mutex, saver, accessToken, seekTargetState, playbackUrlState, errorTextState, playingState, generationState, liveEdgeState, windowEndState, pendingSeekState, archiveSheetState, controlsVisible, controlsTickState)
    }
    else {
        // Outside any span the position still moves to the target so the timeline shows it,
        // playback pauses and the error says there is no recording; the previous recorded URL
        // stays in place.
        val span = spans(spansState).spanAt(timestamp)
        if (span == null) {
            setPosition(positionState, timestamp)
            setErrorText(errorTextState, "На выбранное время записи нет")
            setPlaying(playingState, false)
        }
        else {
            val recording = activeRecording(recordingState)
            // Moving into the archive stops a live recording first; a recording made from the
            // archive continues across seeks.
            if (recording != null && !recording.fromArchive) stopRecording(scope, baseUrl, recordingState, positionState, snackbar, saveScope, pendingExports, progress, mutex, saver, accessToken)
            // playbackStartAt gives the chunk start for the target, which becomes both the
            // player's base and the shown position until the player reports progress.
            val starting = span.playbackStartAt(timestamp)
            setSeekTarget(seekTargetState, starting)
            setPosition(positionState, starting)
            // The quality key becomes the URL parameter through toIntOrNull: "480" gives 480 and
            // "source" gives null.
            setPlaybackUrl(playbackUrlState, span.urlAt(starting, quality(qualityState).toIntOrNull()))
            setPlaying(playingState, true)
            // The bump recreates the recorded player even when the URL is unchanged, as in a retry
            // at the same time.
            setGeneration(generationState, generation(generationState) + 1)
            setErrorText(errorTextState, null)
        }
    }
}

/**
 * Flips play/pause. Resuming while an error is shown retries instead: with no archive position it
 * goes live, otherwise it seeks again to the position, so a chunk that failed at 1_000_000 ms is
 * reloaded from there.
 */
private fun togglePlayback(
    playingState: MutableState<Boolean>,
    errorTextState: MutableState<String?>,
    positionState: MutableState<Long?>,
    spansState: MutableState<List<RecordingSpan>>,
    windowEndState: MutableLongState,
    liveEdgeState: MutableLongState,
    recordingState: MutableState<ClipRecording?>,
    scope: CoroutineScope,
    baseUrl: String?,
    snackbar: SnackbarHostState,
    saveScope: CoroutineScope,
    pendingExports: MutableIntState,
    progress: MutableState<MediaSaveProgress>,
    mutex: Mutex,
    saver: MediaSaver,
    accessToken: String?,
    seekTargetState: MutableState<Long?>,
    playbackUrlState: MutableState<String?>,
    generationState: MutableIntState,
    pendingSeekState: MutableState<Long?>,
    archiveSheetState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    controlsTickState: MutableIntState,
    qualityState: MutableState<String>,
) {
    // The new value is read back from the state just written.
    setPlaying(playingState, !isPlaying(playingState))
    if (isPlaying(playingState) && errorText(errorTextState) != null) {
        val archiveTime = position(positionState)
        if (archiveTime == null) goLive(recordingState, scope, baseUrl, positionState, snackbar, saveScope, pendingExports, progress, mutex, saver, accessToken, seekTargetState, playbackUrlState, errorTextState, playingState, generationState, liveEdgeState, windowEndState, pendingSeekState, archiveSheetState, controlsVisible, controlsTickState)
        else {
            seek(spansState, windowEndState, liveEdgeState, recordingState, scope, baseUrl, positionState, snackbar, saveScope, pendingExports, progress, mutex, saver, accessToken, seekTargetState, playbackUrlState, errorTextState, playingState, generationState, pendingSeekState, archiveSheetState, controlsVisible, controlsTickState, qualityState, archiveTime)
        }
    }
    revealControls(controlsVisible, controlsTickState)
}

/**
 * Plays the recording around an event; events without archiveMillis are ignored.
 */
private fun playEvent(
    spansState: MutableState<List<RecordingSpan>>,
    windowEndState: MutableLongState,
    liveEdgeState: MutableLongState,
    recordingState: MutableState<ClipRecording?>,
    scope: CoroutineScope,
    baseUrl: String?,
    positionState: MutableState<Long?>,
    snackbar: SnackbarHostState,
    saveScope: CoroutineScope,
    pendingExports: MutableIntState,
    progress: MutableState<MediaSaveProgress>,
    mutex: Mutex,
    saver: MediaSaver,
    accessToken: String?,
    seekTargetState: MutableState<Long?>,
    playbackUrlState: MutableState<String?>,
    errorTextState: MutableState<String?>,
    playingState: MutableState<Boolean>,
    generationState: MutableIntState,
    pendingSeekState: MutableState<Long?>,
    archiveSheetState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    controlsTickState: MutableIntState,
    qualityState: MutableState<String>,
    event: EventDto,
) {
    val archiveTime = event.archiveMillis ?: return
    seek(spansState, windowEndState, liveEdgeState, recordingState, scope, baseUrl, positionState, snackbar, saveScope, pendingExports, progress, mutex, saver, accessToken, seekTargetState, playbackUrlState, errorTextState, playingState, generationState, pendingSeekState, archiveSheetState, controlsVisible, controlsTickState, qualityState, archiveTime)
    // Success is judged by the error state after seek, which only its no-span branch sets; on
    // success the sheet closes, and on failure the message is replaced by one saying the event's
    // recording is no longer available while the sheet stays open.
    if (errorText(errorTextState) == null) {
        setArchiveSheetOpen(archiveSheetState, false)
        revealControls(controlsVisible, controlsTickState)
    } else setErrorText(errorTextState, "Запись этого события уже недоступна")
}

/**
 * Thin accessors over the state objects, so helpers read and write values without the composable's
 * delegated vars.
 */
private fun activeRecording(state: MutableState<ClipRecording?>) = state.value
private fun setRecording(state: MutableState<ClipRecording?>, value: ClipRecording?) { state.value = value }
private fun position(state: MutableState<Long?>) = state.value
private fun setPosition(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun setPreparingRecording(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun playbackUrl(state: MutableState<String?>) = state.value
private fun setPlaybackUrl(state: MutableState<String?>, value: String?) { state.value = value }
private fun setRecordingSeconds(state: MutableLongState, value: Long) { state.longValue = value }
private fun setControlsVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun controlsTick(state: MutableIntState) = state.intValue
private fun setControlsTick(state: MutableIntState, value: Int) { state.intValue = value }
private fun spans(state: MutableState<List<RecordingSpan>>) = state.value
private fun windowEndMillis(state: MutableLongState) = state.longValue
private fun exportEnd(state: MutableLongState) = state.longValue
private fun setExportEnd(state: MutableLongState, value: Long) { state.longValue = value }
private fun setExportStart(state: MutableLongState, value: Long) { state.longValue = value }
private fun setExportError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setExportOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSeekTarget(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun errorText(state: MutableState<String?>) = state.value
private fun setErrorText(state: MutableState<String?>, value: String?) { state.value = value }
private fun isPlaying(state: MutableState<Boolean>) = state.value
private fun setPlaying(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun generation(state: MutableIntState) = state.intValue
private fun setGeneration(state: MutableIntState, value: Int) { state.intValue = value }
private fun liveEdgeMillis(state: MutableLongState) = state.longValue
private fun setLiveEdgeMillis(state: MutableLongState, value: Long) { state.longValue = value }
private fun setWindowEndMillis(state: MutableLongState, value: Long) { state.longValue = value }
private fun setPendingSeek(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun setArchiveSheetOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun quality(state: MutableState<String>) = state.value

// Runs one export at a time under the mutex; the count covers queued exports too, so the progress bar
// stays until the last one ends.
internal fun save(
    scope: CoroutineScope,
    pendingExports: MutableIntState,
    exportProgress: MutableState<MediaSaveProgress>,
    exportMutex: Mutex,
    uiScope: CoroutineScope,
    saver: MediaSaver,
    accessToken: String?,
    snackbar: SnackbarHostState,
    url: String,
    name: String,
    type: String,
    delayMillis: Long = 0L,
) {
    // Progress is reset only when nothing is queued, so a new request does not wipe the progress
    // of an export already running.
    if (pendingExports.intValue == 0) {
        exportProgress.value = MediaSaveProgress()
    }
    // Counted before the coroutine starts, so the progress bar and busy state appear in the same
    // frame.
    pendingExports.intValue += 1
    scope.launch {
        try {
            val message = exportMutex.withLock {
                // Each export starts its own progress from zero once it holds the lock.
                exportProgress.value = MediaSaveProgress()
                if (delayMillis > 0L) {
                    // The wait happens inside the lock, so queued exports wait behind it too.
                    delay(delayMillis)
                }
                // A null token is sent as an empty string. Progress callbacks post to the UI
                // scope, and the returned message becomes the snackbar text.
                saver.save(url, accessToken ?: "", name, type) { progress ->
                    uiScope.launch { exportProgress.updateExportProgress(progress) }
                }
            }
            uiScope.launch { snackbar.showSnackbar(message) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure other than cancellation shows the shared export-failed snackbar, and the
            // next queued export can take the lock.
            uiScope.launch { snackbar.showExportFailedSnackbar() }
        } finally {
            // Runs on success, failure and cancellation, so the counter returns to zero and the
            // progress bar disappears.
            pendingExports.intValue -= 1
        }
    }
}

// Archive panel: the title row with its button, the recording timeline, the
// playback error line and the events retry / empty-period notice.
@Suppress("modifiers")
@Composable
private fun archivePanel(
    windowStart: Long,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    clipUrl: String?,
    mediaScope: CoroutineScope,
    exportMutex: Mutex,
    saver: MediaSaver,
    accessToken: String?,
    showDateTimeDialog: MutableState<Boolean>,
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
    exportProgress: MutableState<MediaSaveProgress>,
    playbackStart: MutableState<Long?>,
    playbackUrl: MutableState<String?>,
    playbackError: MutableState<String?>,
    restart: MutableIntState,
    pendingSeek: MutableState<Long?>,
    archiveSheet: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    controlsGeneration: MutableIntState,
    quality: MutableState<String>,
    timelineScrubbing: MutableState<Boolean>,
    eventsRetry: MutableIntState,
    eventsFailed: MutableState<Boolean>,
) {
    // Title row: the title takes the free width and the date/time button sits at the end.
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
        // The button only sets showDateTimeDialog; it does not touch playback or the timeline
        // window.
        TextButton(onClick = { showDateTimeDialog.value = true }, content = dateTimeButton)
    }
    // Arguments are positional: spans, position, loading, error, play state, window bounds and
    // events, then callbacks for an event tap, the flag telling whether the window end lies before
    // the live edge, and callbacks for seek, scrubbing, play/pause, go live, events retry, and
    // panning back or forward by a day.
    RecordingTimelinePanel(
        spans.value,
        position.value,
        timelineLoading.value,
        timelineError.value,
        playing.value,
        windowStart,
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
            // Reveals the controls after every timeline seek, whichever branch seek took.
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
            // Go-live from the timeline; goLive moves the window end to now, which reloads spans
            // and events.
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
            // Panning back subtracts 24 hours with no lower limit. Forward: with the live edge 10
            // hours after the window end the new end would pass it, so both snap to the current
            // time; with the live edge 30 hours ahead the end just moves by 24 hours.
            val newEnd = windowEnd.longValue + 24 * 60 * 60_000L
            // Panning past the live edge snaps the window to the current time.
            if (newEnd >= latestWindowEnd.longValue) {
                // The live edge is refreshed first, so the window ends at the actual current time
                // instead of at the old edge.
                latestWindowEnd.longValue = Clock.System.now().toEpochMilliseconds()
                windowEnd.longValue = latestWindowEnd.longValue
            } else windowEnd.longValue = newEnd
        },
        modifier = Modifier.padding(horizontal = 12.dp),
    )
    // Read once so the condition and the text use the same value.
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
            // Retry is offered only in archive mode; it re-seeks to the shown position, which
            // recreates the player when that time has a recording. In live mode the play button
            // retries instead.
            if (playbackUrl.value != null) {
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
                }, content = repeatButtonLabel)
            }
        }
    }
    // The retry bumps the reload counter shared with the spans effect, so both spans and events
    // are fetched again.
    if (eventsFailed.value) {
        TextButton(
            onClick = { eventsRetry.intValue = eventsRetry.intValue + 1 },
            modifier = Modifier.padding(horizontal = 12.dp),
            content = loadErrorRetryLabel,
        )
    } else if (events.value.isEmpty()) {
        // Events are cleared at the start of each load, so this notice also shows while a load is
        // in progress.
        Text("За этот период событий нет", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp))
    }
    Spacer(Modifier.height(16.dp))
}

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
    recordingSeconds: MutableLongState,
    recordingBusy: MutableState<Boolean>,
    timelineScrubbing: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    quality: MutableState<String>,
    position: MutableState<Long?>,
    pendingExports: MutableIntState,
    exportProgress: MutableState<MediaSaveProgress>,
    controlsVisible: MutableState<Boolean>,
    controlsGeneration: MutableIntState,
    playbackUrl: MutableState<String?>,
    showQualityPicker: MutableState<Boolean>,
    spans: MutableState<List<RecordingSpan>>,
    windowEnd: MutableLongState,
    exportEnd: MutableLongState,
    exportStart: MutableLongState,
    exportError: MutableState<String?>,
    showExport: MutableState<Boolean>,
    overlay: Boolean = false
) {
    val recordingActive = recording.value != null
    // Read during composition, so each recording tick recomposes the bar.
    val recordedSeconds = recordingSeconds.longValue
    // Any pending export, a recording still being prepared, a drag on the timeline or a playback
    // error marks every action busy.
    val actionsBusy = busy || recordingBusy.value || timelineScrubbing.value || playbackError.value != null
    // Only "480" shows as SD; "source" and any other key show as HD.
    val qualityLabel = if (quality.value == "480") "SD" else "HD"
    val snapshotsEnabled = snapshotUrl != null
    val exportsEnabled = exportUrl != null
    val qualitiesAvailable = qualities.isNotEmpty()

    // The state objects are not keys: the parent remembers them, so their identity holds, and the
    // lambda reads their current values when tapped. Only the plain values in the key list rebuild
    // it.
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
    // Starts a recording when none is active, otherwise stops it with the end taken from the clock
    // at the time of the tap.
    val onToggleRecording: () -> Unit = remember(
        scope, saver, snackbarHostState, exportUrl, mediaScope, exportMutex, accessToken
    ) {
        {
            if (recording.value == null) {
                startRecording(
                    scope, recordingBusy, saver, snackbarHostState, playbackUrl, position, recording, recordingSeconds
                )
            } else {
                stopRecording(
                    scope, exportUrl, recording, position, snackbarHostState, mediaScope, pendingExports,
                    exportProgress, exportMutex, saver, accessToken
                )
            }
            revealControls(controlsVisible, controlsGeneration)
        }
    }
    // Keyless remember suffices because these lambdas capture only state objects.
    val onQuality: () -> Unit = remember { { showQualityPicker.value = true } }
    val onExport: () -> Unit = remember {
        { chooseExport(position, spans, windowEnd, exportEnd, exportStart, exportError, showExport) }
    }

    // Arguments are positional in the order the flags and callbacks are computed above; overlay is
    // true only for the fullscreen copy.
    VideoActionBar(
        recordingActive,
        recordedSeconds,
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
    if (!enabled || token != revealToken || !playbackAllowed || buffering) return
    onPending((positionMs + minPlayableMs).coerceIn(minPlayableMs, liveEdgeMs))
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
    if (!enabled || token != revealToken || !playbackAllowed || buffering) return
    onPending(minPlayableMs)
    val nextChunk = spans.nextPlaybackChunk(liveEdgeMs)
    when {
        nextChunk != null -> seekToSpan(nextChunk)
        spans.isAtLiveEdge(minPlayableMs, positionMs >= currentLiveEdgeMs) -> goLive()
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
    if (pendingSeekMs != null) {
        // Re-seek to the current position so the new choice applies, keeping the play state.
        seekTo(pendingSeekMs)
        onPlaybackAllowedChanged(playbackAllowed)
    }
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
    Text(text = if (selectedValue == value) "✓ $label" else label)
}

@Composable
private fun RowScope.SpeedLabel(speed: Float, selectedSpeed: Float) {
    Text(text = "${if (selectedSpeed == speed) "✓ " else ""}$speed×")
}

/**
 * Shows the stage of the running export as text above a bar; onDarkBackground switches the text to
 * white for the fullscreen overlay.
 */
@Composable
@Suppress("CyclomaticComplexMethod", "LongMethod")
private fun MediaExportProgress(
    progress: MediaSaveProgress,
    onDarkBackground: Boolean = false,
) {
    val statusText =
        when (progress.stage) {
            MediaSaveStage.Preparing -> "Подготовка файла…"
            // Without a percent the size so far is shown in whole kilobytes by integer division,
            // so 1_536_000 bytes read as 1500 КБ.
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
        // A null fraction draws an empty bar.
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

private fun setFirstStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSecondStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFirstIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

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

internal fun setVideoTransform(state: MutableState<VideoTransform>, value: VideoTransform) {
    state.value = value
}

// Runs MediaExportProgress again with the same arguments when its scope recomposes.
@Composable
private fun restartMediaExportProgress(
    progress: MediaSaveProgress,
    onDarkBackground: Boolean
) {
    MediaExportProgress(
        progress,
        onDarkBackground
    )
}

/**
 * Lays out the screen body: the top bar, the video box with the live or recorded player, a gesture
 * layer, overlay controls and error text, and below them the inline archive panel when not in
 * fullscreen. It takes the parent's state objects and passes them to the same helpers, so actions
 * here and in the archive panel share one state.
 */
@Composable
private fun LiveViewScreenContent(
    title: String,
    onBack: () -> Unit,
    subtitle: String?,
    isFullscreen: MutableState<Boolean>,
    containerSize: MutableState<IntSize>,
    videoTransform: MutableState<VideoTransform>,
    rotationQuarter: MutableIntState,
    exporting: Boolean,
    isActive: Boolean,
    accessToken: String?,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    clipUrl: String?,
    mediaScope: CoroutineScope,
    mutex: Mutex,
    saver: MediaSaver,
    streamUrl: String?,
    qualityStreams: Map<String, String>,
    currentVideoUrl: MutableState<String?>,
    restart: MutableIntState,
    playbackStart: MutableState<Long?>,
    recordings: MutableState<List<RecordingSpan>>,
    isPlayingState: MutableState<Boolean>,
    timelineScrubbing: MutableState<Boolean>,
    playbackSpeed: MutableFloatState,
    position: MutableState<Long?>,
    windowEnd: MutableLongState,
    latestWindowEnd: MutableLongState,
    recording: MutableState<ClipRecording?>,
    pendingExports: MutableIntState,
    exportProgress: MutableState<MediaSaveProgress>,
    playbackError: MutableState<String?>,
    pendingSeek: MutableState<Long?>,
    archiveSheet: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    controlsTick: MutableIntState,
    selectedQuality: MutableState<String>,
    client: WhepClient,
    actionLabel: String?,
    onAction: (() -> Unit)?,
    speedMenuShown: MutableState<Boolean>,
    snapshotUrl: String?,
    recordingSeconds: MutableLongState,
    preparingRecording: MutableState<Boolean>,
    qualitySheet: MutableState<Boolean>,
    clipEnd: MutableLongState,
    clipStart: MutableLongState,
    clipError: MutableState<String?>,
    clipDialog: MutableState<Boolean>,
    windowStart: Long,
    dateTimeDialog: MutableState<Boolean>,
    timelineLoading: MutableState<Boolean>,
    timelineError: MutableState<String?>,
    events: MutableState<List<EventDto>>,
    reload: MutableIntState,
    eventsError: MutableState<Boolean>,
    padding: PaddingValues,
) {
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        // The top bar and the inline archive panel are both left out in fullscreen.
        if (!isFullscreen.value) {
            TelreRexTopBar(
                title = title,
                onBack = onBack,
                subtitle = subtitle
            )
        }
        
        // In fullscreen the video takes all remaining height; otherwise it keeps a 16:9 box across
        // the width.
        val videoModifier = Modifier
            .fillMaxWidth()
            .then(if (isFullscreen.value) Modifier.weight(1f) else Modifier.aspectRatio(16f / 9f))
            .background(Color.Black)
            .clipToBounds()
            .onSizeChanged { size ->
                containerSize.value = size
                // Zoom and pan are refitted to the new size through constrained whenever the box
                // is resized.
                videoTransform.value = videoTransform.value.constrained(size)
            }

        Box(modifier = videoModifier, contentAlignment = Alignment.Center) {
            // Zoom and pan are applied as a graphics layer on the player box, and rotatedVideo
            // turns it by the chosen quarter turns.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = videoTransform.value.scale
                        scaleY = videoTransform.value.scale
                        translationX = videoTransform.value.translation.x
                        translationY = videoTransform.value.translation.y
                    }
                    .rotatedVideo(rotationQuarter.intValue),
                contentAlignment = Alignment.Center
            ) {
                val localUrl = currentVideoUrl.value
                // While inactive no player is composed, only a spinner.
                if (!isActive) {
                    CircularProgressIndicator()
                } else if (localUrl != null) {
                    // A new clip or selection starts a fresh player.
                    key(localUrl, restart.intValue) {
                        // Captured per player instance; callbacks compare it with the current
                        // counter, so reports from a player that a newer seek replaced are
                        // ignored.
                        val restartKey = restart.intValue
                        // Whenever a recorded URL is set, playbackStart must be non-null or this
                        // throws.
                        val startMillis = playbackStart.value!!
                        // A clip runs at most 30 s and never past the end of its recording span.
                        val endMillis = remember {
                            // Computed once per instance. A start of 1_000_000 in a span ending at
                            // 1_010_000 gives 1_010_000 when that comes before start plus
                            // PlaybackChunkDurationMillis; a start outside any span gives the
                            // start itself.
                            val span = recordings.value.spanAt(startMillis)
                            minOf(startMillis + PlaybackChunkDurationMillis, span?.endMillis ?: startMillis)
                        }
                        // The recorded player plays only while playing and not scrubbing, at the
                        // selected speed.
                        RecordedVideoPlayer(
                            localUrl,
                            accessToken ?: "",
                            isPlayingState.value && !timelineScrubbing.value,
                            restartKey,
                            playbackSpeed.floatValue,
                            { positionMs ->
                                if (isActive && restart.intValue == restartKey && isPlayingState.value && !timelineScrubbing.value) {
                                    // The player's offset is added to the chunk start and clamped
                                    // to the chunk end; reports are ignored while paused,
                                    // scrubbing or inactive, or when they come from a stale
                                    // instance.
                                    position.value = minOf(startMillis + positionMs, endMillis)
                                }
                            },
                            {
                                // On completion playback continues with the next chunk (across a gap
                                // to the next span), else at the next available moment from the clip
                                // end. Requiring the target to be past the start keeps a clip from
                                // reloading itself in a loop.
                                if (isActive && restart.intValue == restartKey && isPlayingState.value && !timelineScrubbing.value) {
                                    val next = recordings.value.nextPlaybackChunk(startMillis) ?: recordings.value.nearestAvailable(endMillis)
                                    // The next target goes through seek, so it may also switch to
                                    // live when it lies at the live edge.
                                    if (next != null && next > startMillis) {
                                        seek(
                                            recordings, windowEnd, latestWindowEnd, recording, scope, clipUrl,
                                            position, snackbarHostState, mediaScope, pendingExports,
                                            exportProgress, mutex, saver, accessToken, playbackStart, currentVideoUrl,
                                            playbackError, isPlayingState, restart, pendingSeek, archiveSheet,
                                            controlsVisible, controlsTick, selectedQuality, next
                                        )
                                    }
                                }
                            },
                            { error ->
                                if (isActive && restart.intValue == restartKey) {
                                    // A failed chunk pauses playback and keeps its error text,
                                    // shown over the video and in the archive panel with a retry.
                                    isPlayingState.value = false
                                    playbackError.value = error
                                }
                            },
                            Modifier.fillMaxSize()
                        )
                    }
                } else {
                    // "source" maps to streamUrl and other qualities look up qualityStreams. A
                    // missing entry shows a spinner instead of a player.
                    val currentSourceUrl = if (selectedQuality.value == "source") streamUrl else qualityStreams[selectedQuality.value]
                    if (currentSourceUrl != null) {
                        // The live player receives the play flag directly; the speed setting is
                        // not passed to it.
                        VideoPlayer(
                            url = currentSourceUrl,
                            accessToken = accessToken.orEmpty(),
                            whepClient = client,
                            playing = isPlayingState.value
                        )
                    } else {
                        CircularProgressIndicator()
                    }
                }
            }

            // A transparent layer over the player catches gestures: one handler updates zoom and
            // pan using the box size, the other handles taps with the controls state. Both are
            // installed once under a Unit key and read the state objects when events arrive.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .pointerInput(Unit, liveViewTransformHandler(videoTransform, containerSize))
                    .pointerInput(Unit, liveViewTapHandler(videoTransform, controlsVisible, controlsTick))
            )
            if (controlsVisible.value) {
                Row(
                    modifier = Modifier.align(Alignment.TopStart)
                        .then(if (isFullscreen.value) Modifier.safeDrawingPadding() else Modifier)
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The badge follows the position: a time labelled as archive in archive mode,
                    // the live label when position is null.
                    Surface(shape = MaterialTheme.shapes.small, color = Color.Black.copy(alpha = 0.6f)) {
                        val recordingMillis = position.value
                        Text(
                            text = if (recordingMillis != null) "Архив · ${formatRecordingTime(recordingMillis)}" else "● Прямой эфир",
                            modifier = Modifier.padding(8.dp),
                            color = Color.White
                        )
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    if (isFullscreen.value) {
                        // Rotation wraps from 3 back to 0; zoom and pan are reset since they were
                        // set for the old orientation.
                        IconButton(onClick = { 
                            rotationQuarter.intValue = (rotationQuarter.intValue + 1) % 4
                            videoTransform.value = VideoTransform()
                            revealControls(controlsVisible, controlsTick)
                        }, content = rotateIcon)
                    }
                    if (isFullscreen.value) {
                        // Leaving fullscreen here resets zoom and pan like the back handler; the
                        // fullscreen effect then informs the caller.
                        IconButton(onClick = { 
                            isFullscreen.value = false
                            videoTransform.value = VideoTransform()
                        }, content = exitFullscreenIcon)
                    }
                }
                Column(
                    modifier = Modifier.align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .then(if (isFullscreen.value) Modifier.safeDrawingPadding() else Modifier)
                        .background(Color.Black.copy(alpha = 0.5f))
                ) {
                    // The extra action button shows only when both a label and a callback are
                    // given; tapping it also reveals the controls.
                    if (actionLabel != null && onAction != null) {
                        TextButton(
                            onClick = {
                                onAction()
                                revealControls(controlsVisible, controlsTick)
                            },
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                        ) {
                            Icon(Icons.Rounded.DoorFront, contentDescription = null, tint = Color.White)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(text = actionLabel, color = Color.White)
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Play/pause goes through togglePlayback, which retries after an error
                        // instead of just resuming.
                        IconButton(onClick = {
                            togglePlayback(
                                isPlayingState, playbackError, position, recordings, windowEnd,
                                latestWindowEnd, recording, scope, clipUrl, snackbarHostState, mediaScope, pendingExports,
                                exportProgress, mutex, saver, accessToken, playbackStart, currentVideoUrl,
                                restart, pendingSeek, archiveSheet, controlsVisible, controlsTick,
                                selectedQuality
                            )
                        }) {
                            Icon(
                                if (isPlayingState.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                                contentDescription = if (isPlayingState.value) "Пауза" else "Продолжить",
                                tint = Color.White
                            )
                        }
                        // The skip buttons and the speed control exist only in archive mode.
                        if (currentVideoUrl.value != null) {
                            IconButton(onClick = {
                                val current = position.value
                                if (current != null) {
                                    // Jumps to the recorded moment nearest to 10 s back; with no
                                    // target nothing moves, but the controls are still revealed.
                                    val target = recordings.value.nearestAvailable(current - 10_000L)
                                    if (target != null) {
                                        seek(
                                            recordings, windowEnd, latestWindowEnd, recording, scope, clipUrl,
                                            position, snackbarHostState, mediaScope, pendingExports,
                                            exportProgress, mutex, saver, accessToken, playbackStart, currentVideoUrl,
                                            playbackError, isPlayingState, restart, pendingSeek, archiveSheet,
                                            controlsVisible, controlsTick, selectedQuality, target
                                        )
                                    }
                                }
                                revealControls(controlsVisible, controlsTick)
                            }, content = replay10Icon)
                            IconButton(onClick = {
                                val current = position.value
                                if (current != null) {
                                    // Same for 10 s forward; since the jump goes through seek, a
                                    // target at the live edge switches to live.
                                    val target = recordings.value.nearestAvailable(current + 10_000L)
                                    if (target != null) {
                                        seek(
                                            recordings, windowEnd, latestWindowEnd, recording, scope, clipUrl,
                                            position, snackbarHostState, mediaScope, pendingExports,
                                            exportProgress, mutex, saver, accessToken, playbackStart, currentVideoUrl,
                                            playbackError, isPlayingState, restart, pendingSeek, archiveSheet,
                                            controlsVisible, controlsTick, selectedQuality, target
                                        )
                                    }
                                }
                                revealControls(controlsVisible, controlsTick)
                            }, content = forward10Icon)
                            // The label shows the current speed, e.g. 1.5×; tapping opens the
                            // speed sheet.
                            TextButton(onClick = { speedMenuShown.value = true }) {
                                Text(text = "${playbackSpeed.floatValue}×", color = Color.White)
                            }
                        }
                        // Fullscreen swaps rotate and fullscreen for the archive; the top bar then
                        // holds rotate and close.
                        if (isFullscreen.value) {
                            // In fullscreen the archive is reached through the sheet, since the
                            // inline panel is not composed.
                            IconButton(onClick = { archiveSheet.value = true }, content = historyIcon)
                        } else {
                            IconButton(onClick = {
                                rotationQuarter.intValue = (rotationQuarter.intValue + 1) % 4
                                videoTransform.value = VideoTransform()
                                revealControls(controlsVisible, controlsTick)
                            }, content = inlineRotateIcon)
                            // Entering fullscreen only flips the flag; the effect keyed on it
                            // informs the caller and reveals the controls.
                            IconButton(onClick = { isFullscreen.value = true }, content = fullscreenIcon)
                        }
                    }
                    if (isFullscreen.value) {
                        // The fullscreen copy of the action bar sits in the overlay with overlay
                        // set to true, in place of the bottom bar the scaffold drops.
                        actionBar(
                            exporting, snapshotUrl, clipUrl, qualityStreams, mediaScope, mutex, saver, accessToken,
                            scope, snackbarHostState, recording, recordingSeconds, preparingRecording, timelineScrubbing,
                            playbackError, selectedQuality, position, pendingExports, exportProgress,
                            controlsVisible, controlsTick, currentVideoUrl, qualitySheet, recordings, windowEnd,
                            clipEnd, clipStart, clipError, clipDialog, true
                        )
                    }
                }
            }
            // Export progress is overlaid only in fullscreen and only while exporting.
            if (isFullscreen.value && exporting) {
                // With no bottom bar in fullscreen, export progress shows centred over the video
                // on a dark backdrop with white text.
                Box(
                    modifier = Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.7f)),
                    contentAlignment = Alignment.TopStart
                ) {
                    MediaExportProgress(exportProgress.value, true)
                }
            }
            // The error text is centred over the video in both modes, drawn after the controls so
            // it lies on top.
            if (playbackError.value != null) {
                Text(
                    text = playbackError.value!!,
                    modifier = Modifier.align(Alignment.Center)
                        .background(Color.Black.copy(alpha = 0.7f))
                        .padding(12.dp),
                    color = Color.White
                )
            }
        }
        if (!isFullscreen.value) {
            // Takes the height left under the 16:9 video and scrolls when its content is taller.
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                archivePanel(
                    windowStart, scope, snackbarHostState, clipUrl, mediaScope, mutex, saver, accessToken,
                    dateTimeDialog, recordings, position, timelineLoading, timelineError, isPlayingState,
                    windowEnd, events, latestWindowEnd, recording, pendingExports, exportProgress, playbackStart,
                    currentVideoUrl, playbackError, restart, pendingSeek, archiveSheet, controlsVisible,
                    controlsTick, selectedQuality, timelineScrubbing, reload, eventsError
                )
            }
        }
    }
}
