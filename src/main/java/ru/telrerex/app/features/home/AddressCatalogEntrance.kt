/*
 * Serializable entrance with id, text number and optional apartment-number bounds read from
 * snake_case keys, null when absent.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddressCatalogEntrance(
    val id: Long,
    val number: String,
    @SerialName("apartment_number_from") val apartmentNumberFrom: Int? = null,
    @SerialName("apartment_number_to") val apartmentNumberTo: Int? = null,
)
