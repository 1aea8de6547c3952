/*
 * Models the decoded reply to sending a verification code.
 */
package ru.telrerex.app.features.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only type is required; the other fields default to null when absent.
 */
@Serializable
data class SendCodeResponse(
    val type: VerificationType,
    val length: Int? = null,
    @SerialName("verification_id") val verificationId: String? = null,
    @SerialName("call_phone") val callPhone: String? = null,
    @SerialName("call_phone_pretty") val callPhonePretty: String? = null,
)
