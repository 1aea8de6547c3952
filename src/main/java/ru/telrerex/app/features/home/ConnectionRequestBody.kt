/*
 * Models a serializable connection-request body whose apartment, house and entrance properties map
 * to snake_case keys.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only address and apartment number must be given.
 */
@Serializable
data class ConnectionRequestBody(
    val address: String,
    @SerialName("apartment_number") val apartmentNumber: String,
    val comment: String = "",
    @SerialName("house_id") val houseId: Long? = null,
    @SerialName("entrance_id") val entranceId: Long? = null,
)
