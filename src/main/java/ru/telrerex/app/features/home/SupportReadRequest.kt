/*
 * Serializable payload listing message IDs, serialized under the message_ids key.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportReadRequest(
    @SerialName("message_ids") val messageIds: List<Long>,
)
