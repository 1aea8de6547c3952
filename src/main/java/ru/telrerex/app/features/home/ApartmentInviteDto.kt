/*
 * Holds one serializable apartment invite, with nested apartment and house data.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding needs every field.
 */
@Serializable
data class ApartmentInviteDto(
    val id: Long,
    val phone: String,
    val role: String,
    val status: String,
    val apartment: InviteApartmentDto,
    val house: InviteHouseDto,
)
