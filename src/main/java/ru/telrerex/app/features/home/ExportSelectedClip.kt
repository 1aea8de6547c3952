/*
 * Loads the recording spans for the chosen interval, reduces them to one clip and starts saving it
 * as an MP4. The export dialog is hidden only when that succeeds. A missing clip or any
 * non-cancellation error sets exportError, and checkingExport is reset however the call ends.
 */
package ru.telrerex.app.features.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal suspend fun exportSelectedClip(
    recordingLoader: suspend (Long, Long) -> List<RecordingSpan>,
    clipUrl: String?,
    exportStart: MutableLongState,
    exportEnd: MutableLongState,
    exportError: MutableState<String?>,
    mediaScope: CoroutineScope,
    pendingExports: MutableIntState,
    exportProgress: MutableState<MediaSaveProgress>,
    exportMutex: Mutex,
    scope: CoroutineScope,
    saver: MediaSaver,
    accessToken: String?,
    snackbar: SnackbarHostState,
    showExport: MutableState<Boolean>,
    checkingExport: MutableState<Boolean>,
) {
    try {
        val clip = recordingLoader(exportStart.longValue, exportEnd.longValue)
            .clipForInterval(exportStart.longValue, exportEnd.longValue)
        // Null means the loaded spans leave a gap or no recording covers the interval, so the
        // function returns before save is called.
        if (clip == null) {
            exportError.value = "В выбранном интервале есть пропуски или запись недоступна"
            return
        }
        // The file name comes from the clip's startMillis, so exporting the same clip twice gives
        // the same name.
        save(
            mediaScope,
            pendingExports,
            exportProgress,
            exportMutex,
            scope,
            saver,
            accessToken,
            snackbar,
            clip.url(clipUrl!!),
            "Periskop_${clip.startMillis}.mp4",
            "video/mp4",
        )
        showExport.value = false
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as an archive
        // error.
        throw e
    } catch (e: Exception) {
        exportError.value = "Не удалось проверить архив. Попробуйте ещё раз"
    } finally {
        checkingExport.value = false
    }
}
