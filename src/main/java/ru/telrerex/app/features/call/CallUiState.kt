/*
 * Immutable call screen snapshot; its defaults describe an idle screen with no call, stream or
 * error.
 */
package ru.telrerex.app.features.call

data class CallUiState(
    val phase: CallPhase = CallPhase.IDLE,
    val call: CallDto? = null,
    val streamUrl: String? = null,
    val isMicrophoneMuted: Boolean = false,
    val isOpeningDoor: Boolean = false,
    val error: String? = null,
    val doorOpened: Boolean = false,
)
