/*
 * Serializable house entry; a missing entrances field decodes as an empty list.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.Serializable

@Serializable
data class AddressCatalogHouse(
    val id: Long,
    val address: String,
    val entrances: List<AddressCatalogEntrance> = emptyList()
)
