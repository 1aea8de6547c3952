/*
 * Carries one support chat message decoded through kotlinx.serialization.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * createdAt stays a raw string, unparsed.
 */
@Serializable
data class SupportMessageDto(
    val id: Long,
    val text: String,
    @SerialName("from_staff") val fromStaff: Boolean,
    @SerialName("created_at") val createdAt: String,
)
