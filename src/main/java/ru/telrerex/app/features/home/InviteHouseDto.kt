/*
 * Serializable data class holding a house id and its address.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.Serializable

@Serializable
data class InviteHouseDto(
    val id: Long,
    val address: String,
)
