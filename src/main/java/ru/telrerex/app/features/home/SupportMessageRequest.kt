/*
 * Serializable payload with the message text and a client_id field.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportMessageRequest(
    val text: String,
    @SerialName("client_id") val clientId: String,
)
