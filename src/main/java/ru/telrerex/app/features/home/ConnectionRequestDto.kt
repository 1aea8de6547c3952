/*
 * Carries one connection request through kotlinx.serialization, with reply, house and entrance ids
 * optional.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing reply decodes as empty; house_id and entrance_id keys map to nullable ids.
 */
@Serializable
data class ConnectionRequestDto(
    val id: Long,
    val address: String,
    val apartment: String,
    val status: String,
    val reply: String = "",
    @SerialName("house_id") val houseId: Long? = null,
    @SerialName("entrance_id") val entranceId: Long? = null,
)
