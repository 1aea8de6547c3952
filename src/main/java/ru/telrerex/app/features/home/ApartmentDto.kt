/*
 * Serializable apartment record mapping snake_case keys to properties; with no defaults, every
 * field, residents included, must be present when decoding.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApartmentDto(
    val id: Long,
    @SerialName("apartment_number")
    val apartmentNumber: String,
    @SerialName("entrance_number")
    val entranceNumber: String,
    @SerialName("my_role")
    val myRole: String,
    val residents: List<ResidentDto>
)
