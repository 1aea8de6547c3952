/*
 * One recording as a half-open interval from startMillis up to endMillis with its playback URL;
 * empty or reversed intervals throw.
 */
package ru.telrerex.app.features.home

data class RecordingSpan(
    val startMillis: Long,
    val endMillis: Long,
    val playbackUrl: String,
) {
    init {
        require(endMillis > startMillis)
    }

    fun contains(timestampMillis: Long): Boolean = timestampMillis in startMillis until endMillis
}
