/*
 * Serializable invite apartment record; all three fields are required, and entranceNumber is
 * mapped from the JSON key entrance_number.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InviteApartmentDto(
    val id: Long,
    val number: String,
    @SerialName("entrance_number")
    val entranceNumber: String
)
