/*
 * Shows a swipeable detail view of cameras, where each pager page fetches its camera's info from
 * HomeController and then either shows an error column or passes stream, snapshot, clip, recording
 * and event sources to LiveViewScreen. The pages come from controller.cameras, with duplicates by
 * id removed and only cameras with service access kept; if none qualify, only the opened camera is
 * shown. Full-screen state is shared by all pages: turning it on disables swiping and is passed on
 * to onFullScreenChanged. Per-page state is keyed by camera id, so it starts fresh whenever a page
 * shows a different camera.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import java.util.concurrent.CancellationException

import ru.telrerex.app.core.AppConfig

@Composable
fun CameraDetailScreen(
    controller: HomeController,
    camera: CameraDto,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
    onFullScreenChanged: (Boolean) -> Unit = {},
) {
    val cameras = controller.cameras
    // Page through unique cameras with service access; fall back to the opened camera alone.
    val pool = cameras.distinctBy { it.id }.filter { it.hasServiceAccess }
    val pagedCameras = pool.ifEmpty { listOf(camera) }
    // indexOfFirst returns -1 when the opened camera is not in the pool, for example when it lacks
    // service access but others have it; coerceAtLeast(0) then opens the first page instead.
    val startIndex = pagedCameras.indexOfFirst { it.id == camera.id }.coerceAtLeast(0)
    val pagerState = rememberPagerState(
        initialPage = startIndex,
        pageCount = { pagedCameras.size },
    )
    // Held outside the pager so that one page entering full screen blocks swiping for the whole
    // pager.
    var isFullScreen by remember { mutableStateOf(false) }
    HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = !isFullScreen,
            key = { pagedCameras[it].id },
    ) { page ->
        val pageCamera = pagedCameras[page]
        key(pageCamera.id) {
            val loadedInfo = remember(pageCamera.id) { mutableStateOf<CameraDto?>(null) }
            val pageError = remember(pageCamera.id) { mutableStateOf<String?>(null) }
            // Runs once for each camera id, is cancelled when the page leaves composition, and
            // runs again if the id changes.
            LaunchedEffect(pageCamera.id) {
                try {
                    loadedInfo.value = controller.fetchCameraInfo(pageCamera.id)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    pageError.value = "Не удалось подключить камеру"
                }
            }
            if (pageError.value != null) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .safeDrawingPadding(),
                ) {
                    PageTitle(pageCamera.name, onBack)
                    Text(pageError.value!!)
                    // This does not refetch in place: it clears the error, stores this page's
                    // camera as selectedCamera and navigates back.
                    TextButton(onClick = {
                        pageError.value = null
                        controller.selectedCamera = pageCamera
                        onBack()
                    }) { Text("Повторить") }
                }
            } else {
                // Stays null until the info has loaded, or when the loaded camera has no streams.
                val streamUrl = loadedInfo.value?.streams?.let { whepUrl(it) }
                val authToken = controller.tokenStorage.accessToken
                val whepClient = controller.whepClient
                val snapshotUrl = "${AppConfig.SNAPSHOT_BASE_URL.trimEnd('/')}/cameras/${pageCamera.id}/snapshot"
                val clipUrl = "${AppConfig.SNAPSHOT_BASE_URL.trimEnd('/')}/cameras/${pageCamera.id}/clip"
                // Extra WHEP streams keyed by their name without the "whep_" prefix.
                val qualityStreams = loadedInfo.value?.streams
                    ?.mapNotNull { (key, url) ->
                        key.takeIf { it.startsWith("whep_") }?.removePrefix("whep_")?.let { it to url }
                    }
                    ?.toMap()
                    ?: emptyMap()
                // Only the camera the screen was opened with resumes at the controller's archive
                // position; every other page gets null.
                val resumeSeek = if (pageCamera.id == camera.id) controller.archiveSeekMillis else null
                // settledPage changes only after a swipe comes to rest, so a page that is merely
                // dragged past is never marked active.
                val isCurrentPage = page == pagerState.settledPage
                // Remembered per controller and camera so LiveViewScreen gets the same loader
                // instance across recompositions.
                val getRecordings: suspend (Long, Long) -> List<RecordingSpan> = remember(controller, pageCamera) {
                    { from, to -> controller.getCameraRecordings(pageCamera.id, from, to) }
                }
                val getVideoEvents: suspend (Long, Long) -> List<EventDto> = remember(controller, pageCamera) {
                    { from, to -> controller.getVideoEvents(from, to, cameraId = pageCamera.id) }
                }
                // Updates the shared isFullScreen first, which locks paging, and then notifies the
                // caller.
                val setFullScreen: (Boolean) -> Unit = remember(onFullScreenChanged) {
                    {
                        isFullScreen = it
                        onFullScreenChanged(it)
                    }
                }
                // The title shows a 1-based position; for example, page 0 of three cameras reads
                // "Name · 1/3".
                LiveViewScreen(
                    title = "${pageCamera.name} · ${page + 1}/${pagedCameras.size}",
                    streamUrl = streamUrl,
                    accessToken = authToken,
                    whepClient = whepClient,
                    recordingLoader = getRecordings,
                    onBack = onBack,
                    eventLoader = getVideoEvents,
                    snackbarHostState = snackbarHostState,
                    snapshotUrl = snapshotUrl,
                    clipUrl = clipUrl,
                    qualityStreams = qualityStreams,
                    initialSeekMillis = resumeSeek,
                    subtitle = controller.portal.cameraLabel(pageCamera.id, pageCamera.address),
                    onFullScreenChanged = setFullScreen,
                    exportScope = controller.mediaScope,
                    isActive = isCurrentPage,
                )
            }
        }
    }
}
