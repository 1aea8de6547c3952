/*
 * Measures a clip from a start time to an end taken from the clock when live, or from the playback
 * position when archived. A clip is built only when that span is in range.
 */
package ru.telrerex.app.features.home

import kotlin.math.abs

data class ClipRecording(
    val startMillis: Long,
    val fromArchive: Boolean,
) {
    fun endMillis(nowMillis: Long, playbackPositionMillis: Long?): Long? =
        if (fromArchive) playbackPositionMillis else nowMillis

    fun elapsedMillis(nowMillis: Long, playbackPositionMillis: Long?): Long =
        abs((endMillis(nowMillis, playbackPositionMillis) ?: startMillis) - startMillis)

    fun clipAt(nowMillis: Long, playbackPositionMillis: Long?): RecordingClip? {
        val endMillis = endMillis(nowMillis, playbackPositionMillis) ?: return null
        val durationMillis = abs(endMillis - startMillis)
        // Both bounds are inclusive, and a reversed end still works: start 5000 with end 3000
        // gives 2000 ms, and the clip starts at 3000.
        if (durationMillis !in 1_000..MaxClipDurationMillis) return null
        return RecordingClip(
            startMillis = minOf(startMillis, endMillis),
            durationMillis = durationMillis,
        )
    }
}
