package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reply to portal/support/read: the ids of the notification events the read messages cleared.
 */
@Serializable
data class SupportReadResult(
    @SerialName("event_ids") val eventIds: List<Long> = emptyList(),
)
