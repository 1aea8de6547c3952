package ru.telrerex.app.features.home

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.rounded.DoorFront
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import ru.telrerex.app.ui.components.TelreRexTopBar

@Composable
private fun LiveViewScreenContent(
    title: String,
    onBack: () -> Unit,
    subtitle: String?,
    isFullscreen: MutableState<Boolean>,
    containerSize: MutableState<IntSize>,
    videoTransform: MutableState<VideoTransform>,
    rotationQuarter: MutableIntState,
    showOverlay: Boolean,
    isReady: Boolean,
    videoTitle: String?,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    message: String?,
    actionScope: CoroutineScope,
    mutex: Mutex,
    saver: MediaSaver,
    sourceKey: String?,
    sources: Map<String, String>,
    currentVideoUrl: MutableState<String?>,
    selectedIndex: MutableIntState,
    positionMillis: MutableState<Long?>,
    recordings: MutableState<List<RecordingSpan>>,
    isPlayingState: MutableState<Boolean>,
    isPausedState: MutableState<Boolean>,
    playbackSpeed: MutableFloatState,
    selectedRecordingMillis: MutableState<Long?>,
    seekBase: MutableLongState,
    seekTarget: MutableLongState,
    seekState: MutableState<Boolean>,
    seekCount: MutableIntState,
    exportProgress: MutableState<Float?>,
    statusMessage: MutableState<String?>,
    actionsShown: MutableState<Boolean>,
    settingsShown: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    controlsTick: MutableIntState,
    selectedQuality: MutableState<String>,
    client: WhepClient,
    actionLabel: String?,
    onAction: (() -> Unit)?,
    speedMenuShown: MutableState<Boolean>,
    archiveTitle: String,
    archiveStart: MutableLongState,
    archiveEnd: MutableState<Long?>,
    archiveSpan: MutableState<Long?>,
    archiveCursor: MutableLongState,
    archiveLength: MutableLongState,
    archiveRange: MutableState<Boolean>,
    archiveOpen: MutableState<Boolean>,
    cameraId: Long,
    exportState: MutableState<Boolean>,
    exportDone: MutableState<Boolean>,
    exportMessage: MutableState<String?>,
    exportFlag: MutableState<Boolean>,
    exportIndex: MutableIntState,
    exportTarget: MutableState<Boolean>,
    padding: PaddingValues,
) {
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        if (!isFullscreen.value) {
            TelreRexTopBar(
                title = title,
                onBack = onBack,
                subtitle = subtitle
            )
        }
        
        // In fullscreen the video takes all height left in the column; otherwise it keeps a 16:9
        // box.
        val videoModifier = Modifier
            .fillMaxWidth()
            .then(if (isFullscreen.value) Modifier.weight(1f) else Modifier.aspectRatio(16f / 9f))
            .background(Color.Black)
            .clipToBounds()
            .onSizeChanged { size ->
                containerSize.value = size
                // An existing zoom and pan are re-fitted to the new bounds after a resize,
                // rotation or fullscreen change.
                videoTransform.value = videoTransform.value.constrained(size)
            }

        Box(modifier = videoModifier, contentAlignment = Alignment.Center) {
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
                // The URL is read once so the null check and the player see the same value.
                val localUrl = currentVideoUrl.value
                if (!isReady) {
                    CircularProgressIndicator()
                } else if (localUrl != null) {
                    // A new clip or selection starts a fresh player.
                    key(localUrl, selectedIndex.intValue) {
                        val index = selectedIndex.intValue
                        // Whenever a recorded URL is set, positionMillis must be non-null or this
                        // throws.
                        val startMillis = positionMillis.value!!
                        // A clip runs at most 30 s and never past the end of its recording span.
                        val endMillis = remember {
                            val span = spanAt(recordings.value, startMillis)
                            minOf(startMillis + 30_000L, span?.endMillis ?: startMillis)
                        }
                        RecordedVideoPlayer(
                            localUrl,
                            videoTitle ?: "",
                            isPlayingState.value && !isPausedState.value,
                            index,
                            playbackSpeed.floatValue,
                            { positionMs ->
                                if (isReady && selectedIndex.intValue == index && isPlayingState.value && !isPausedState.value) {
                                    selectedRecordingMillis.value = minOf(startMillis + positionMs, endMillis)
                                }
                            },
                            {
                                // On completion playback continues at the next available moment
                                // from the clip end. Requiring the target to be past the start
                                // keeps a clip from reloading itself in a loop.
                                if (isReady && selectedIndex.intValue == index && isPlayingState.value && !isPausedState.value) {
                                    val next = nearestAvailable(recordings.value, endMillis)
                                    if (next != null && next > startMillis) {
                                        seek(
                                            recordings, seekBase, seekTarget, seekState, scope, message,
                                            selectedRecordingMillis, snackbarHostState, actionScope, seekCount,
                                            exportProgress, mutex, saver, videoTitle, positionMillis, currentVideoUrl,
                                            statusMessage, isPlayingState, selectedIndex, actionsShown, settingsShown,
                                            controlsVisible, controlsTick, selectedQuality, next
                                        )
                                    }
                                }
                            },
                            { error ->
                                if (isReady && selectedIndex.intValue == index) {
                                    isPlayingState.value = false
                                    statusMessage.value = error
                                }
                            },
                            Modifier.fillMaxSize()
                        )
                    }
                } else {
                    // "source" maps to sourceKey and other qualities look up sources. A missing
                    // entry shows a spinner instead of a player.
                    val currentSourceUrl = if (selectedQuality.value == "source") sourceKey else sources[selectedQuality.value]
                    if (currentSourceUrl != null) {
                        VideoPlayer(
                            url = currentSourceUrl,
                            title = videoTitle ?: "",
                            client = client,
                            playing = isPlayingState.value
                        )
                    } else {
                        CircularProgressIndicator()
                    }
                }
            }

            Box(
                modifier = Modifier
                    .matchParentSize()
                    .pointerInput(Unit) {
                        // This raw pointer loop handles pinch and pan beside the tap detector
                        // below. Keyed on Unit it never restarts, so it reads every state through
                        // .value on each event instead of capturing it.
                        awaitPointerEventScope {
                            while (true) {
                                val event = awaitPointerEvent()
                                val changes = event.changes

                                // Any pressed pointer, including a pinch or pan, brings the
                                // controls back.
                                if (changes.any { it.pressed }) {
                                    revealControls(controlsVisible, controlsTick)
                                }
                                
                                // Only exactly two pointers count as a pinch; three or more
                                // fingers are ignored.
                                if (changes.size == 2) {
                                    val c1 = changes[0]
                                    val c2 = changes[1]
                                    
                                    if (c1.pressed && c2.pressed) {
                                        val p1 = c1.position
                                        val p2 = c2.position
                                        
                                        val prevP1 = c1.previousPosition
                                        val prevP2 = c2.previousPosition
                                        
                                        val centroid = (p1 + p2) / 2f
                                        val prevCentroid = (prevP1 + prevP2) / 2f
                                        val dist = (p1 - p2).getDistance()
                                        val prevDist = (prevP1 - prevP2).getDistance()
                                        
                                        // Coincident previous pointers would divide by zero, so
                                        // the scale is left unchanged then. Fingers moving from
                                        // 100 px apart to 150 px give a factor of 1.5.
                                        val scaleFactor = if (prevDist > 0) dist / prevDist else 1f
                                        val pan = centroid - prevCentroid
                                        
                                        videoTransform.value = videoTransform.value.updateZoom(centroid, pan, scaleFactor)
                                        
                                        // Consuming marks the pinch as used so the tap detector
                                        // later in the chain can see it was not a tap.
                                        c1.consume()
                                        c2.consume()
                                    }
                                } else if (changes.size == 1 && changes[0].pressed) {
                                    val change = changes[0]
                                    // One finger pans only when zoomed past 1.1×. Near normal size
                                    // the drag is left unconsumed, and a zoom of 1 keeps the
                                    // current scale.
                                    if (videoTransform.value.scale > 1.1f) {
                                        val dragAmount = change.position - change.previousPosition
                                        videoTransform.value = videoTransform.value.updateZoom(change.position, dragAmount, 1f)
                                        change.consume()
                                    }
                                }
                            }
                        }
                    }
                    .pointerInput(containerSize.value) {
                        detectTapGestures(
                            onDoubleTap = { point ->
                                val size = containerSize.value
                                val factor = 2.1f
                                videoTransform.value = videoTransform.value.updateZoom(
                                    centroid = Offset(size.width / 2f, size.height / 2f),
                                    pan = (Offset(size.width / 2f, size.height / 2f) - point) * factor,
                                    zoom = factor
                                )
                            }
                        )
                    }
            )
            // Both overlay bars are drawn only while the controls are visible.
            if (controlsVisible.value) {
                Row(
                    modifier = Modifier.align(Alignment.TopStart)
                        .then(if (isFullscreen.value) Modifier.safeDrawingPadding() else Modifier)
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(shape = MaterialTheme.shapes.small, color = Color.Black.copy(alpha = 0.6f)) {
                        val recordingMillis = selectedRecordingMillis.value
                        Text(
                            text = if (recordingMillis != null) "Архив · ${formatRecordingTime(recordingMillis)}" else "● Прямой эфир",
                            modifier = Modifier.padding(8.dp),
                            color = Color.White
                        )
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    if (isFullscreen.value) {
                        // Quarter turns cycle 0 to 3. The zoom is reset because its pan refers to
                        // the previous orientation.
                        IconButton(onClick = { 
                            rotationQuarter.intValue = (rotationQuarter.intValue + 1) % 4
                            videoTransform.value = VideoTransform()
                            revealControls(controlsVisible, controlsTick)
                        }) { Icon(Icons.Default.Refresh, contentDescription = null) }
                    }
                    if (isFullscreen.value) {
                        // Leaving fullscreen also drops any zoom so the small view starts
                        // unscaled.
                        IconButton(onClick = { 
                            isFullscreen.value = false
                            videoTransform.value = VideoTransform()
                        }) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    }
                }
                Column(
                    modifier = Modifier.align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .then(if (isFullscreen.value) Modifier.safeDrawingPadding() else Modifier)
                        .background(Color.Black.copy(alpha = 0.5f))
                ) {
                    // The action button needs both a label and a callback.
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
                        IconButton(onClick = {
                            togglePlayback(
                                isPlayingState, statusMessage, selectedRecordingMillis, recordings, seekBase,
                                seekTarget, seekState, scope, message, snackbarHostState, actionScope, seekCount,
                                exportProgress, mutex, saver, videoTitle, positionMillis, currentVideoUrl,
                                selectedIndex, actionsShown, settingsShown, controlsVisible, controlsTick,
                                selectedQuality
                            )
                        }) {
                            Icon(
                                if (isPlayingState.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                                contentDescription = if (isPlayingState.value) "Пауза" else "Продолжить",
                                tint = Color.White
                            )
                        }
                        // Skip and speed controls exist only for recorded playback.
                        if (currentVideoUrl.value != null) {
                            IconButton(onClick = {
                                val current = selectedRecordingMillis.value
                                if (current != null) {
                                    // Ten seconds back, snapped to recorded footage. Nothing
                                    // happens without a current position or a reachable target,
                                    // but the controls are still revealed.
                                    val target = nearestAvailable(recordings.value, current - 10_000L)
                                    if (target != null) {
                                        seek(
                                            recordings, seekBase, seekTarget, seekState, scope, message,
                                            selectedRecordingMillis, snackbarHostState, actionScope, seekCount,
                                            exportProgress, mutex, saver, videoTitle, positionMillis, currentVideoUrl,
                                            statusMessage, isPlayingState, selectedIndex, actionsShown, settingsShown,
                                            controlsVisible, controlsTick, selectedQuality, target
                                        )
                                    }
                                }
                                revealControls(controlsVisible, controlsTick)
                            }) { Icon(Icons.Rounded.Replay10, contentDescription = null, tint = Color.White) }
                            IconButton(onClick = {
                                val current = selectedRecordingMillis.value
                                if (current != null) {
                                    // Ten seconds forward with the same snapping and no-op rules
                                    // as the back button.
                                    val target = nearestAvailable(recordings.value, current + 10_000L)
                                    if (target != null) {
                                        seek(
                                            recordings, seekBase, seekTarget, seekState, scope, message,
                                            selectedRecordingMillis, snackbarHostState, actionScope, seekCount,
                                            exportProgress, mutex, saver, videoTitle, positionMillis, currentVideoUrl,
                                            statusMessage, isPlayingState, selectedIndex, actionsShown, settingsShown,
                                            controlsVisible, controlsTick, selectedQuality, target
                                        )
                                    }
                                }
                                revealControls(controlsVisible, controlsTick)
                            }) { Icon(Icons.Rounded.Forward10, contentDescription = null, tint = Color.White) }
                            TextButton(onClick = { speedMenuShown.value = true }) {
                                Text(text = "${playbackSpeed.floatValue}×", color = Color.White)
                            }
                        }
                        // Fullscreen swaps rotate and fullscreen for settings; the top bar then
                        // holds rotate and close.
                        if (isFullscreen.value) {
                            IconButton(onClick = { settingsShown.value = true }) {
                                Icon(Icons.Rounded.Settings, contentDescription = null, tint = Color.White)
                            }
                        } else {
                            IconButton(onClick = {
                                rotationQuarter.intValue = (rotationQuarter.intValue + 1) % 4
                                videoTransform.value = VideoTransform()
                                revealControls(controlsVisible, controlsTick)
                            }) { Icon(Icons.Default.Refresh, contentDescription = null, tint = Color.White) }
                            IconButton(onClick = { isFullscreen.value = true }) {
                                Icon(Icons.Rounded.Fullscreen, contentDescription = null, tint = Color.White)
                            }
                        }
                    }
                    // The fullscreen action bar stands in for the archive panel, which is shown
                    // only outside fullscreen.
                    if (isFullscreen.value) {
                        actionBar(
                            showOverlay, archiveTitle, message, sources, actionScope, mutex, saver, videoTitle,
                            scope, snackbarHostState, seekState, archiveStart, archiveEnd, isPausedState,
                            statusMessage, selectedQuality, selectedRecordingMillis, seekCount, exportProgress,
                            controlsVisible, controlsTick, currentVideoUrl, archiveSpan, recordings, seekBase,
                            archiveCursor, archiveLength, archiveRange, archiveOpen, true
                        )
                    }
                }
            }
            // Export progress is overlaid only in fullscreen and only when the overlay is
            // requested.
            if (isFullscreen.value && showOverlay) {
                Box(
                    modifier = Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.7f)),
                    contentAlignment = Alignment.TopStart
                ) {
                    MediaExportProgress(exportProgress.value, true)
                }
            }
            if (statusMessage.value != null) {
                Text(
                    text = statusMessage.value!!,
                    modifier = Modifier.align(Alignment.Center)
                        .background(Color.Black.copy(alpha = 0.7f))
                        .padding(12.dp),
                    color = Color.White
                )
            }
        }
        if (!isFullscreen.value) {
            // The archive panel takes the height below the video and scrolls on its own.
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                archivePanel(
                    cameraId, scope, snackbarHostState, message, actionScope, mutex, saver, videoTitle,
                    exportState, recordings, selectedRecordingMillis, exportDone, exportMessage, isPlayingState,
                    seekBase, exportFlag, seekTarget, seekState, seekCount, exportProgress, positionMillis,
                    currentVideoUrl, statusMessage, selectedIndex, actionsShown, settingsShown, controlsVisible,
                    controlsTick, selectedQuality, isPausedState, exportIndex, exportTarget
                )
            }
        }
    }
}
