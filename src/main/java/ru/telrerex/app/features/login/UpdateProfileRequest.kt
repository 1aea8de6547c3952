/*
 * Models the body sent to update a user's name and privacy-policy consent.
 */
package ru.telrerex.app.features.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys are serialized in snake_case.
 */
@Serializable
data class UpdateProfileRequest(
    @SerialName("first_name") val firstName: String,
    @SerialName("last_name") val lastName: String,
    @SerialName("privacy_policy_accepted") val privacyPolicyAccepted: Boolean,
)
