/*
 * Checks whether a time interval can be served as one clip and builds its request URL, with an ISO
 * start instant and a duration in seconds.
 */
package ru.telrerex.app.features.home

import io.ktor.http.URLBuilder
import kotlin.time.Instant

data class RecordingClip(val startMillis: Long, val durationMillis: Long) {

    fun url(baseUrl: String): String = URLBuilder(baseUrl).apply {
        parameters["start"] = Instant.fromEpochMilliseconds(startMillis).toString()
        // The duration is sent as decimal seconds, so 1500 ms becomes 1.5.
        parameters["duration"] = (durationMillis / 1_000.0).toString()
    }.buildString()
}

const val MaxClipDurationMillis = 10L * 60L * 1_000L

fun List<RecordingSpan>.clipForInterval(startMillis: Long, endMillis: Long): RecordingClip? {
    val durationMillis = endMillis - startMillis
    if (durationMillis !in 1_000..MaxClipDurationMillis) return null
    var coveredUntil = startMillis
    for (span in sortedBy(RecordingSpan::startMillis)) {
        if (span.endMillis <= coveredUntil) continue
        // Spans are walked in start order. A later start leaves a gap, so coverage reaching 5000
        // with the next span starting at 6000 gives no clip.
        if (span.startMillis > coveredUntil) return null
        coveredUntil = span.endMillis
        if (coveredUntil >= endMillis) return RecordingClip(startMillis, durationMillis)
    }
    return null
}
