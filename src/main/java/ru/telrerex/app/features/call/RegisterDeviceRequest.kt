/*
 * Device registration body; installationId and pushToken serialize as snake_case keys, with
 * pushToken defaulting to null.
 */
package ru.telrerex.app.features.call

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceRequest(
    @SerialName("installation_id")
    val installationId: String,
    val platform: String,
    @SerialName("push_token")
    val pushToken: String? = null,
)
