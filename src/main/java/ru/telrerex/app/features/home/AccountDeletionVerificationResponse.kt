/*
 * Decodes a verification reply with an id and a call phone in two forms; decoding fails if any key
 * is missing.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionVerificationResponse(
    @SerialName("verification_id")
    val verificationId: String,
    @SerialName("call_phone")
    val callPhone: String,
    @SerialName("call_phone_pretty")
    val callPhonePretty: String,
)
