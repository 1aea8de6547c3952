package ru.telrerex.app.features.home

/**
 * Saves a downloaded photo or video to the gallery. [prepare] asks for what saving needs (storage
 * permission below Android Q); [save] downloads [url] with the bearer [token], stores it as
 * [filename] of type [mime], reports progress and returns the message to show.
 */
interface MediaSaver {
    suspend fun prepare()

    suspend fun save(
        url: String,
        token: String,
        filename: String,
        mime: String,
        onProgress: (MediaSaveProgress) -> Unit,
    ): String
}

enum class MediaSaveStage { Preparing, Downloading, Saving }

/**
 * Without a known total there is no percent or fraction.
 */
data class MediaSaveProgress(
    val stage: MediaSaveStage = MediaSaveStage.Preparing,
    val downloadedBytes: Long = 0,
    val totalBytes: Long? = null,
) {
    val percent: Int? get() = totalBytes?.let { (downloadedBytes * 100 / it).toInt() }

    val fraction: Float? get() = totalBytes?.let { downloadedBytes.toFloat() / it }
}
