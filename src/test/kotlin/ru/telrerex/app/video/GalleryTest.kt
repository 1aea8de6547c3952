/*
 * Checks what the camera screen writes to MediaStore, seen through Robolectric's shadow content
 * resolver. A snapshot is stored as an image, while a live clip and an exported archive interval
 * are stored as MP4 videos. Each stored item is one insert followed by one update: the image's
 * update clears IS_PENDING, and each video's update carries a duration. The "Сохранено в галерею"
 * text or the update count signals completion. An export whose interval crosses a gap is refused
 * with a message.
 */
package ru.telrerex.app.video

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performScrollTo
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

class GalleryTest : VideoFixture() {
    /**
     * A getter, so each read wraps the context's current content resolver.
     */
    private val resolver get() = shadowOf(context.contentResolver)

    private fun saved() = exists("Сохранено в галерею")

    @Test
    fun aSnapshotIsStoredInTheAppsPicturesFolder() {
        showCamera()
        // The snapshot is taken only once a live session is open on the server.
        waitFor { video.sessions.isNotEmpty() }
        compose.onNodeWithText("Снимок").performClick()
        waitFor { saved() }
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Pictures/Periskop GO", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The display name is the prefix, then digits, then ".jpg".
        assertTrue(insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("Periskop_\\d+\\.jpg")))
        // Exactly one update, setting IS_PENDING to 0, publishes the image.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test
    fun aRecordedClipAndAnExportedIntervalAreStoredAsVideosAndAGapIsRefused() {
        val now = Instant.now()
        video.addRecording("cameras", camera.id, now.minusSeconds(3_600), 1_800.0)
        // The two recordings run from 60 to 30 minutes ago and from 20 minutes ago to 1 minute
        // ahead, leaving a gap from 30 to 20 minutes ago.
        val later = video.addRecording("cameras", camera.id, now.minusSeconds(1_200), 1_260.0)
        // The gallery reads each stored video's duration back; Robolectric's retriever answers what it is given.
        for (id in 1..2) {
            val uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.toString())
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        }
        // In the archive 30 s into the later recording, the last minute reaches back over the gap.
        controller.archiveSeekMillis = later.start.toEpochMilli() + 30_000
        showCamera()
        waitFor { exists("Live") }
        compose.onNodeWithText("Скачать").performClick()
        // Presses the dialog's own download button rather than the screen's button.
        compose.onNode(hasText("Скачать") and hasAnyAncestor(isDialog())).performClick()
        waitFor { exists("В выбранном интервале есть пропуски или запись недоступна") }
        compose.onNodeWithText("Отмена").performClick()
        compose.onNodeWithText("Live").performScrollTo().performClick()

        // A live recording of a second or more is saved when stopped.
        compose.onNodeWithText("Запись").performClick()
        waitFor { exists("Стоп 1с") }
        // Stops once the counter reaches 1 s, the shortest clip that is saved.
        compose.onNodeWithText("Стоп 1с").performClick()
        // A live clip waits 1.5 s before it is fetched, so the main looper's clock is let run meanwhile.
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Also waits for the download button to be enabled again before exporting.
            resolver.updateStatements.size == 1 && compose.onAllNodes(hasText("Скачать") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        // Live, the interval is the last minute of the recordings.
        compose.onNodeWithText("Скачать").performClick()
        compose.onNode(hasText("Скачать") and hasAnyAncestor(isDialog())).performClick()
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A second update marks the exported interval as stored.
            resolver.updateStatements.size == 2
        }

        for (insert in resolver.insertStatements) {
            assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.uri)
            assertEquals("Movies/Periskop GO", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            assertEquals("video/mp4", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        }
        // Both durations come from the metadata seeded above.
        assertEquals(listOf(1000L, 1000L), resolver.updateStatements.map { it.contentValues.getAsLong(MediaStore.Video.Media.DURATION) })
        // No stored row was deleted during either save.
        assertTrue(resolver.deleteStatements.isEmpty())
    }
}
