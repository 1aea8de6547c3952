/*
 * Carries an outgoing-call status with optional authentication data, decoded through
 * kotlinx.serialization.
 */
package ru.telrerex.app.features.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing auth or call_received fields decode as null and false respectively.
 */
@Serializable
data class OutgoingCallStatusResponse(
    val status: OutgoingCallStatus,
    val auth: AuthResponse? = null,
    @SerialName("call_received")
    val callReceived: Boolean = false,
)
