/*
 * Serializable payload holding one verification id, written under the snake_case key
 * verification_id.
 */
package ru.telrerex.app.features.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class OutgoingCallStatusRequest(
    @SerialName("verification_id")
    val verificationId: String,
)
