/*
 * Serializable apartment id, phone and role; apartmentId is encoded under the key apartment_id.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InviteResidentRequest(
    @SerialName("apartment_id")
    val apartmentId: Long,
    val phone: String,
    val role: String,
)
