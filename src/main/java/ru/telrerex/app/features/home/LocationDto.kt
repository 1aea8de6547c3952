package ru.telrerex.app.features.home

import kotlinx.serialization.Serializable

/**
 * A house of the user (id is the house id) with its apartments and their pending invites.
 */
@Serializable
data class LocationDto(
    val id: Long,
    val address: String,
    val apartments: List<ApartmentDto> = emptyList(),
    val invites: List<ApartmentInviteDto> = emptyList(),
)
