/*
 * Holds a verification id, encoded under the JSON key verification_id.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionVerificationRequest(
    @SerialName("verification_id")
    val verificationId: String,
)
