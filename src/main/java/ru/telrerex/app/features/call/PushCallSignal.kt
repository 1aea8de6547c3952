package ru.telrerex.app.features.call

/**
 * ended defaults to false and action to null, so callId alone is enough.
 */
data class PushCallSignal(
    val callId: Long,
    val ended: Boolean = false,
    val action: String? = null,
)
