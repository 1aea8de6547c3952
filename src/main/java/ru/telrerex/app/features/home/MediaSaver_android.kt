/*
 * Downloads an authenticated media URL over HTTP straight into a new gallery entry in MediaStore,
 * reporting progress as it goes. The composable remembers a launcher and a shared deferred slot:
 * on devices below Q without write permission, prepare puts a CompletableDeferred into the slot,
 * launches the request and suspends until the launcher callback completes it. save calls prepare
 * first, inserts a pending row, then streams the body into it with size and type checks. For
 * videos it then reads duration and size back from the written file, publishes the row and returns
 * a status string, deleting the row if any step throws.
 */
package ru.telrerex.app.features.home

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

@Composable
fun rememberMediaSaver(): MediaSaver {
    val context = LocalContext.current
    // Holds the deferred of the permission request in flight; the launcher callback completes it
    // with the user's answer and clears the slot.
    val permission = remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        permission.value?.complete(granted)
        permission.value = null
    }
    // Keyed on context and launcher, so a new saver object is built only when one of them changes.
    return remember(context, launcher) {
        object : MediaSaver {
            override suspend fun prepare() {
                if (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    val deferred = CompletableDeferred<Boolean>()
                    permission.value = deferred
                    launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    // A denial throws IllegalStateException here, so save stops before any gallery
                    // row is inserted.
                    check(deferred.await()) { "Storage permission denied" }
                }
            }

            override suspend fun save(
                url: String,
                token: String,
                filename: String,
                mime: String,
                onProgress: (MediaSaveProgress) -> Unit,
            ): String {
                // A default progress value is emitted before prepare, so the caller hears from
                // save even while a permission prompt is open.
                onProgress(MediaSaveProgress())
                prepare()
                return withContext(Dispatchers.IO) {
                    // Every mime that does not start with image/ takes the video path, both for
                    // the collection and for the content type expected below.
                    val isImage = mime.startsWith("image/")
                    val collection = if (isImage) {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    } else {
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    }
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                        put(MediaStore.MediaColumns.MIME_TYPE, mime)
                        // RELATIVE_PATH and IS_PENDING exist only from Q; the pending flag keeps
                        // the entry hidden from other apps until it is cleared at the end.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val dir = if (isImage) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES
                            put(MediaStore.MediaColumns.RELATIVE_PATH, "$dir/Periskop GO")
                            put(MediaStore.MediaColumns.IS_PENDING, 1)
                        }
                    }
                    val resolver = context.contentResolver
                    // A null insert fails here, before any network work starts.
                    val uri = checkNotNull(resolver.insert(collection, values))
                    val connection = URL(url).openConnection() as HttpURLConnection
                    // Any failure below removes the half-written gallery entry
                    try {
                        try {
                            connection.connectTimeout = 15_000
                            connection.readTimeout = 60_000
                            // Redirects are not followed, so a 3xx answer fails the HTTP_OK check
                            // below.
                            connection.instanceFollowRedirects = false
                            connection.setRequestProperty("Authorization", "Bearer $token")
                            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                                error("Media download failed")
                            }
                            val expectedPrefix = if (isImage) "image/" else "video/"
                            // A missing content type becomes empty and fails the prefix test.
                            if (!connection.contentType.orEmpty().startsWith(expectedPrefix)) {
                                error("Unexpected media response")
                            }
                            // An unknown or non-positive Content-Length becomes null, which also
                            // skips the completeness check after the loop.
                            val total = connection.contentLengthLong.takeIf { it > 0 }
                            onProgress(MediaSaveProgress(MediaSaveStage.Downloading, 0, total))
                            var bytes = 0L
                            connection.inputStream.use { input ->
                                checkNotNull(resolver.openOutputStream(uri)).use { output ->
                                    val buffer = ByteArray(64 * 1024)
                                    var lastPercent = -1
                                    var lastReport = 0L
                                    while (true) {
                                        // Checked once per chunk, so cancelling the coroutine
                                        // stops the download and the resulting exception deletes
                                        // the entry.
                                        currentCoroutineContext().ensureActive()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        bytes += read
                                        // The cap is 600 MiB, or 629,145,600 bytes, for images
                                        // too; it is checked before writing, so the chunk that
                                        // crosses it is never written.
                                        if (bytes > 600L * 1024L * 1024L) {
                                            error("Video is too large")
                                        }
                                        output.write(buffer, 0, read)
                                        val progress = MediaSaveProgress(
                                            stage = MediaSaveStage.Downloading,
                                            downloadedBytes = bytes,
                                            totalBytes = total,
                                        )
                                        val now = SystemClock.elapsedRealtime()
                                        // Progress is sent when the percent changes or at least
                                        // 150 ms have passed since the last report; for example,
                                        // chunks landing 40 ms apart with an unchanged percent
                                        // produce a report about every fourth chunk.
                                        if (progress.percent != lastPercent || now - lastReport >= 150) {
                                            lastPercent = progress.percent ?: -1
                                            lastReport = now
                                            onProgress(progress)
                                        }
                                    }
                                }
                            }
                            if (bytes <= 0) {
                                error("Empty media")
                            }
                            // For example, a Content-Length of 1000 with 900 bytes read fails
                            // here; a null total skips this check.
                            if (total?.let { it != bytes } == true) {
                                error("Incomplete media download")
                            }
                            onProgress(MediaSaveProgress(MediaSaveStage.Saving, bytes, total))
                            val metadata = ContentValues()
                            if (!isImage) {
                                val retriever = MediaMetadataRetriever()
                                try {
                                    // Reads the file just written back through its content URI to
                                    // get the stream's metadata.
                                    retriever.setDataSource(context, uri)
                                    val duration = retriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                        ?.toLongOrNull()
                                    // A video without a positive duration is rejected, so its
                                    // entry is deleted.
                                    check(duration != null && duration > 0L) { "Video duration is missing" }
                                    metadata.put(MediaStore.Video.Media.DURATION, duration)
                                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                                        ?.toIntOrNull()
                                        ?.let { metadata.put(MediaStore.Video.Media.WIDTH, it) }
                                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                                        ?.toIntOrNull()
                                        ?.let { metadata.put(MediaStore.Video.Media.HEIGHT, it) }
                                } finally {
                                    retriever.release()
                                }
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Clearing the pending flag publishes the entry; below Q an image
                                // leaves metadata empty, so the update is skipped.
                                metadata.put(MediaStore.MediaColumns.IS_PENDING, 0)
                            }
                            if (metadata.size() > 0) resolver.update(uri, metadata, null, null)
                            "Сохранено в галерею"
                        } finally {
                            // The connection is closed before the outer catch deletes the row.
                            connection.disconnect()
                        }
                    } catch (error: Throwable) {
                        // The row is deleted for any Throwable, cancellation included, and the
                        // error is rethrown unchanged to the caller.
                        resolver.delete(uri, null, null)
                        throw error
                    }
                }
            }
        }
    }
}
