/*
 * Decodes a deletion status reply; callReceived falls back to false when call_received is absent.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionStatusResponse(
    val status: AccountDeletionVerificationStatus,
    @SerialName("call_received")
    val callReceived: Boolean = false,
)
