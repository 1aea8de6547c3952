/*
 * Shows one intercom. It fetches the intercom's details through the controller. If the fetch
 * fails, it shows an error view with a retry button. Otherwise it hands a live-view screen the
 * stream URL, quality variants, snapshot and clip URLs, and remembered loaders for recordings and
 * events. Until the fetch returns, the live view gets a null stream URL and an empty quality map.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.telrerex.app.core.AppConfig
import java.util.concurrent.CancellationException

@Composable
fun IntercomDetailScreen(
    controller: HomeController,
    intercom: IntercomDto,
    onBack: () -> Unit,
    onOpenDoor: (Long) -> Unit,
    snackbarHostState: SnackbarHostState,
    onFullScreenChanged: (Boolean) -> Unit = {},
) {
    // Keyed on the id, so switching intercoms resets the details to null; loadError and retryTick
    // are not keyed and carry over.
    val intercomInfo = remember(intercom.id) { mutableStateOf<IntercomDto?>(null) }
    val loadError = remember { mutableStateOf(false) }
    val retryTick = remember { mutableIntStateOf(0) }
    // Bumping retryTick restarts the load.
    LaunchedEffect(intercom.id, retryTick.intValue) {
        try {
            intercomInfo.value = controller.fetchIntercomInfo(intercom.id)
            loadError.value = false
        } catch (e: CancellationException) {
            // Rethrown so that cancellation stops the coroutine instead of showing as a load
            // error; cancellation happens when the id or retry tick changes or the screen leaves
            // composition.
            throw e
        } catch (_: Exception) {
            // The error flag stays set until a later fetch succeeds, because only the success path
            // clears it.
            loadError.value = true
        }
    }

    if (loadError.value) {
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PageTitle("", onBack)
            Text("Не удалось подключить домофон")
            TextButton(onClick = { retryTick.intValue++ }) { Text("Повторить") }
        }
        // Returning here skips the live view entirely while the error view is shown.
        return
    }

    val whepStreamUrl = intercomInfo.value?.streams?.let { whepUrl(it) }
    val accessToken = controller.tokenStorage.accessToken
    val whepClient = controller.whepClient
    // Trailing slashes are trimmed so that a base such as .../media/ yields
    // .../media/intercoms/7/snapshot with a single slash.
    val snapshotBaseUrl = AppConfig.SNAPSHOT_BASE_URL.trimEnd('/')
    val snapshotUrl = "$snapshotBaseUrl/intercoms/${intercom.id}/snapshot"
    val clipUrl = "$snapshotBaseUrl/intercoms/${intercom.id}/clip"
    // Streams keyed "whep_<name>" become "<name>".
    val whepStreams = intercomInfo.value?.streams.orEmpty()
        .filterKeys { it.startsWith("whep_") }
        .mapKeys { it.key.removePrefix("whep_") }
    val mediaScope = controller.mediaScope
    val archiveSeekMillis = controller.archiveSeekMillis
    // Both loaders are remembered per controller and intercom, so the live view gets the same
    // function instances across recompositions; the time-range arguments pass straight through to
    // the controller.
    val loadRecordings = remember<suspend (Long, Long) -> List<RecordingSpan>>(controller, intercom) {
        { start, end -> controller.getIntercomRecordings(intercom.id, start, end) }
    }
    val loadVideoEvents = remember<suspend (Long, Long) -> List<EventDto>>(controller, intercom) {
        { from, to -> controller.getVideoEvents(from, to, intercomId = intercom.id) }
    }
    LiveViewScreen(
        title = intercom.entrance,
        streamUrl = whepStreamUrl,
        accessToken = accessToken,
        whepClient = whepClient,
        recordingLoader = loadRecordings,
        eventLoader = loadVideoEvents,
        onBack = onBack,
        actionLabel = "Открыть дверь",
        onAction = { onOpenDoor(intercom.id) },
        snackbarHostState = snackbarHostState,
        exportScope = mediaScope,
        initialSeekMillis = archiveSeekMillis,
        snapshotUrl = snapshotUrl,
        clipUrl = clipUrl,
        qualityStreams = whepStreams,
        subtitle = intercom.house,
        onFullScreenChanged = onFullScreenChanged,
    )
}
