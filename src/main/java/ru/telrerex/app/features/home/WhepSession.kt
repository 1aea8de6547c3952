/*
 * Pairs an answer SDP with a resource URL that may be null.
 */
package ru.telrerex.app.features.home

data class WhepSession(
    val answerSdp: String,
    val resourceUrl: String?,
)
