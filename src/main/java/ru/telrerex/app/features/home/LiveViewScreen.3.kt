package ru.telrerex.app.features.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import io.ktor.http.URLBuilder
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

private fun stopRecording(
    scope: CoroutineScope,
    baseUrl: String?,
    recordingState: MutableState<ClipRecording?>,
    positionState: MutableState<Long?>,
    snackbar: SnackbarHostState,
    saveScope: CoroutineScope,
    tick: MutableIntState,
    progress: MutableState<MediaSaveProgress>,
    mutex: Mutex,
    saver: MediaSaver,
    folder: String,
    nowMillis: Long = Clock.System.now().toEpochMilliseconds(),
) {
    val recording = activeRecording(recordingState) ?: return
    // The recording is cleared before the clip is checked, so a too-short or too-long clip still
    // ends it, and nothing is kept for a retry.
    setRecording(recordingState, null)
    // The archive position is kept within ten minutes of the clip start.
    val clip = recording.clipAt(nowMillis, position(positionState)?.coerceIn(recording.startMillis - 600_000L, recording.startMillis + 600_000L))
    if (clip == null) {
        scope.launch {
            // The elapsed time here uses the unclamped position, so a jump of more than ten
            // minutes reports the length limit rather than the one-second minimum.
            snackbar.showSnackbar(if (recording.elapsedMillis(nowMillis, position(positionState)) > 600_000L) "Максимальная длина фрагмента — 10 минут" else "Длина фрагмента должна быть не меньше секунды")
        }
        return
    }
    // With no base URL the finished recording is dropped without any message.
    val clipUrl = baseUrl?.let(clip::url) ?: return
    // Live clips wait 1500 ms before saving, while archive clips start at once.
    save(
        saveScope,
        tick,
        progress,
        mutex,
        scope,
        saver,
        folder,
        snackbar,
        clipUrl,
        "Periskop_${clip.startMillis}.mp4",
        "video/mp4",
        delayMillis = if (recording.fromArchive) 0L else 1500L,
    )
}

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
    // The flag is raised before the coroutine starts so the UI sees it at once, and the finally
    // block lowers it on every exit path.
    setPreparingRecording(preparingState, true)
    scope.launch {
        try {
            saver.prepare()
            val fromArchive = playbackUrl(playbackUrlState) != null
            // An archive recording starts at the player position. If that position is null, no
            // recording starts and no message is shown.
            val startMillis = if (fromArchive) position(positionState) else Clock.System.now().toEpochMilliseconds()
            if (startMillis != null) {
                setRecording(recordingState, ClipRecording(startMillis, fromArchive))
                setRecordingSeconds(recordingSecondsState, 0)
            }
        }
        catch (error: CancellationException) {
            throw error
        }
        catch (_: Exception) {
            // Any other failure from prepare is shown as a request to allow saving.
            snackbar.showSnackbar("Разрешите сохранение файлов")
        }
        finally {
            setPreparingRecording(preparingState, false)
        }
    }
}

private fun revealControls(state: MutableState<Boolean>, tickState: MutableIntState) {
    setControlsVisible(state, true)
    // The tick is bumped even when controls are already visible, so a repeated reveal is still
    // observable as a change.
    setControlsTick(tickState, controlsTick(tickState) + 1)
}

private fun snapshot(
    url: String?,
    positionState: MutableState<Long?>,
    scope: CoroutineScope,
    tick: MutableIntState,
    progress: MutableState<MediaSaveProgress>,
    mutex: Mutex,
    uiScope: CoroutineScope,
    saver: MediaSaver,
    folder: String,
    snackbar: SnackbarHostState,
    controlsVisible: MutableState<Boolean>,
    controlsTickState: MutableIntState,
) {
    val baseUrl = url ?: return
    val frameUrl = URLBuilder(baseUrl).apply {
        // A frame without a position has no "at" parameter. The "at" value is the position as an
        // ISO-8601 instant.
        parameters.set("refresh", "1")

        position(positionState)?.let { timestamp ->
            parameters.set("at", Instant.fromEpochMilliseconds(timestamp).toString())
        }
    }.buildString()
    save(
        scope,
        tick,
        progress,
        mutex,
        uiScope,
        saver,
        folder,
        snackbar,
        frameUrl,
        "Periskop_${position(positionState) ?: Clock.System.now().toEpochMilliseconds()}.jpg",
        "image/jpeg",
    )
    revealControls(controlsVisible, controlsTickState)
}

private fun chooseExport(
    positionState: MutableState<Long?>,
    spansState: MutableState<List<RecordingSpan>>,
    fallbackEnd: MutableLongState,
    exportEndState: MutableLongState,
    exportStartState: MutableLongState,
    exportNote: MutableState<String?>,
    exportOpen: MutableState<Boolean>,
) {
    // The export end falls back from the player position, to the latest span end, to the stored
    // last end.
    val selectedEnd = position(positionState)
        ?: spans(spansState).maxOfOrNull(RecordingSpan::endMillis)
        ?: lastEndMillis(fallbackEnd)

    setExportEnd(exportEndState, selectedEnd)
    // The export window defaults to one minute before its end. For example, an end of 120_000
    // gives a start of 60_000.
    setExportStart(exportStartState, exportEnd(exportEndState) - 60_000L)
    setExportNote(exportNote, null)
    setExportOpen(exportOpen, true)
}

private fun goLive(
    recordingState: MutableState<ClipRecording?>,
    scope: CoroutineScope,
    baseUrl: String?,
    positionState: MutableState<Long?>,
    snackbar: SnackbarHostState,
    saveScope: CoroutineScope,
    tick: MutableIntState,
    progress: MutableState<MediaSaveProgress>,
    mutex: Mutex,
    saver: MediaSaver,
    folder: String,
    seekTargetState: MutableState<Long?>,
    playbackUrlState: MutableState<String?>,
    errorTextState: MutableState<String?>,
    playingState: MutableState<Boolean>,
    generationState: MutableIntState,
    liveEdgeState: MutableLongState,
    lastSyncState: MutableLongState,
    spanAnchorState: MutableState<Long?>,
    followingState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    controlsTickState: MutableIntState,
) {
    // Only an archive recording is ended on going live, and a live recording keeps running.
    if (activeRecording(recordingState)?.fromArchive == true) stopRecording(scope, baseUrl, recordingState, positionState, snackbar, saveScope, tick, progress, mutex, saver, folder)
    setSeekTarget(seekTargetState, null)
    setPosition(positionState, null)
    setPlaybackUrl(playbackUrlState, null)
    setErrorText(errorTextState, null)
    setPlaying(playingState, true)
    // The generation increment marks a new playback session even when the URL stays the same.
    setGeneration(generationState, generation(generationState) + 1)
    setLiveEdgeMillis(liveEdgeState, Clock.System.now().toEpochMilliseconds())
    // The sync time is set to the same instant as the live edge, not a second clock read.
    setLastSyncMillis(lastSyncState, liveEdgeMillis(liveEdgeState))
    setSpanAnchor(spanAnchorState, null)
    setFollowing(followingState, false)
    revealControls(controlsVisible, controlsTickState)
}

private fun seek(
    spansState: MutableState<List<RecordingSpan>>,
    cursorState: MutableLongState,
    liveEdgeState: MutableLongState,
    recordingState: MutableState<ClipRecording?>,
    scope: CoroutineScope,
    baseUrl: String?,
    positionState: MutableState<Long?>,
    snackbar: SnackbarHostState,
    saveScope: CoroutineScope,
    tick: MutableIntState,
    progress: MutableState<MediaSaveProgress>,
    mutex: Mutex,
    saver: MediaSaver,
    folder: String,
    seekTargetState: MutableState<Long?>,
    playbackUrlState: MutableState<String?>,
    errorTextState: MutableState<String?>,
    playingState: MutableState<Boolean>,
    generationState: MutableIntState,
    spanAnchorState: MutableState<Long?>,
    followingState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    controlsTickState: MutableIntState,
    qualityState: MutableState<String>,
    timestamp: Long,
) {
    // The flag tells whether the cursor has caught up with the live edge. Note that goLive
    // receives the cursor as its last-sync state, so going live moves the cursor to now.
    if (isAtLiveEdge(spans(spansState), timestamp, lastEndMillis(cursorState) >= liveEdgeMillis(liveEdgeState))) {
        goLive(recordingState, scope, baseUrl, positionState, snackbar, saveScope, tick, progress, mutex, saver, folder, seekTargetState, playbackUrlState, errorTextState, playingState, generationState, liveEdgeState, cursorState, spanAnchorState, followingState, controlsVisible, controlsTickState)
    }
    else {
        val span = spanAt(spans(spansState), timestamp)
        if (span == null) {
            // The requested time is kept as the position so that a later play toggle retries this
            // seek.
            setPosition(positionState, timestamp)
            setErrorText(errorTextState, "На выбранное время записи нет")
            setPlaying(playingState, false)
        }
        else {
            val recording = activeRecording(recordingState)
            // Seeking into the archive ends a live recording, while an archive recording
            // continues.
            if (recording != null && !recording.fromArchive) stopRecording(scope, baseUrl, recordingState, positionState, snackbar, saveScope, tick, progress, mutex, saver, folder)
            // Seek target, position and URL all use the adjusted start, which may differ from the
            // requested timestamp.
            val starting = playbackStartAt(span, timestamp)
            setSeekTarget(seekTargetState, starting)
            setPosition(positionState, starting)
            // A quality string that is not numeric is passed as null.
            setPlaybackUrl(playbackUrlState, urlAt(span, starting, quality(qualityState).toIntOrNull()))
            setPlaying(playingState, true)
            setGeneration(generationState, generation(generationState) + 1)
            setErrorText(errorTextState, null)
        }
    }
}

private fun togglePlayback(
    playingState: MutableState<Boolean>,
    errorTextState: MutableState<String?>,
    positionState: MutableState<Long?>,
    spansState: MutableState<List<RecordingSpan>>,
    cursorState: MutableLongState,
    liveEdgeState: MutableLongState,
    recordingState: MutableState<ClipRecording?>,
    scope: CoroutineScope,
    baseUrl: String?,
    snackbar: SnackbarHostState,
    saveScope: CoroutineScope,
    tick: MutableIntState,
    progress: MutableState<MediaSaveProgress>,
    mutex: Mutex,
    saver: MediaSaver,
    folder: String,
    seekTargetState: MutableState<Long?>,
    playbackUrlState: MutableState<String?>,
    generationState: MutableIntState,
    spanAnchorState: MutableState<Long?>,
    followingState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    controlsTickState: MutableIntState,
    qualityState: MutableState<String>,
) {
    setPlaying(playingState, !isPlaying(playingState))
    // The retry runs only when this toggle turned playback on while an error was shown.
    if (isPlaying(playingState) && errorText(errorTextState) != null) {
        val archiveTime = position(positionState)
        if (archiveTime == null) goLive(recordingState, scope, baseUrl, positionState, snackbar, saveScope, tick, progress, mutex, saver, folder, seekTargetState, playbackUrlState, errorTextState, playingState, generationState, liveEdgeState, cursorState, spanAnchorState, followingState, controlsVisible, controlsTickState)
        else {
            seek(spansState, cursorState, liveEdgeState, recordingState, scope, baseUrl, positionState, snackbar, saveScope, tick, progress, mutex, saver, folder, seekTargetState, playbackUrlState, errorTextState, playingState, generationState, spanAnchorState, followingState, controlsVisible, controlsTickState, qualityState, archiveTime)
        }
    }
    revealControls(controlsVisible, controlsTickState)
}

private fun playEvent(
    spansState: MutableState<List<RecordingSpan>>,
    cursorState: MutableLongState,
    liveEdgeState: MutableLongState,
    recordingState: MutableState<ClipRecording?>,
    scope: CoroutineScope,
    baseUrl: String?,
    positionState: MutableState<Long?>,
    snackbar: SnackbarHostState,
    saveScope: CoroutineScope,
    tick: MutableIntState,
    progress: MutableState<MediaSaveProgress>,
    mutex: Mutex,
    saver: MediaSaver,
    folder: String,
    seekTargetState: MutableState<Long?>,
    playbackUrlState: MutableState<String?>,
    errorTextState: MutableState<String?>,
    playingState: MutableState<Boolean>,
    generationState: MutableIntState,
    spanAnchorState: MutableState<Long?>,
    followingState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    controlsTickState: MutableIntState,
    qualityState: MutableState<String>,
    dto: EventDto,
) {
    // Events without an archive time are ignored.
    val archiveTime = dto.archiveMillis ?: return
    seek(spansState, cursorState, liveEdgeState, recordingState, scope, baseUrl, positionState, snackbar, saveScope, tick, progress, mutex, saver, folder, seekTargetState, playbackUrlState, errorTextState, playingState, generationState, spanAnchorState, followingState, controlsVisible, controlsTickState, qualityState, archiveTime)
    // An error after seek means no span covered the event, so the generic message is replaced with
    // one about the event.
    if (errorText(errorTextState) == null) {
        setFollowing(followingState, false)
        revealControls(controlsVisible, controlsTickState)
    } else setErrorText(errorTextState, "Запись этого события уже недоступна")
}
