package ru.telrerex.app.features.home

import io.ktor.http.URLBuilder
import kotlin.time.Instant

data class RecordingClip(val startMillis: Long, val durationMillis: Long) {

    fun url(baseUrl: String): String = URLBuilder(baseUrl).apply {
        // Start is ISO-8601 UTC; duration is decimal seconds, so 90_500 ms becomes "90.5".
        parameters["start"] = Instant.fromEpochMilliseconds(startMillis).toString()
        parameters["duration"] = (durationMillis / 1_000.0).toString()
    }.buildString()
}
