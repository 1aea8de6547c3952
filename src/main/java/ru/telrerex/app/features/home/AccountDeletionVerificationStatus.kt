/*
 * Enum of three verification states, serialized by kotlinx.serialization under lowercase names.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AccountDeletionVerificationStatus {
    @SerialName("pending") Pending,
    @SerialName("verified") Verified,
    @SerialName("expired") Expired,
}
