package ru.telrerex.app.features.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to send a login code
 */
@Serializable
data class SendCodeRequest(
    val phone: String,
    @SerialName("force_outgoing_call")
    val forceOutgoingCall: Boolean = false,
)
