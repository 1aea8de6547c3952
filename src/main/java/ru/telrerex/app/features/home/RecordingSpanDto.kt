/*
 * Holds one recording span (start, duration, URL) for kotlinx.serialization to encode or decode.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.Serializable

@Serializable
data class RecordingSpanDto(
    val start: String,
    val duration: Double,
    val url: String,
)
