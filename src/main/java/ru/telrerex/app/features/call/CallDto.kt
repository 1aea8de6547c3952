/*
 * Serializable intercom call; snake_case JSON keys map to camelCase properties, and a missing
 * object_id decodes as null.
 */
package ru.telrerex.app.features.call

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CallDto(
    val id: Long,
    val status: String,
    @SerialName("intercom_id") val intercomId: Long,
    val house: String,
    val entrance: String,
    @SerialName("apartment_number") val apartmentNumber: String,
    @SerialName("object_id") val objectId: Long? = null,
)
