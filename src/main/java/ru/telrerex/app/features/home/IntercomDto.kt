/*
 * Serializable intercom record; a missing has_service_access key decodes as true, and a missing
 * streams map decodes as null.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntercomDto(
    val id: Long,
    val entrance: String,
    val house: String,
    @SerialName("has_service_access")
    val hasServiceAccess: Boolean = true,
    val streams: Map<String, String>? = null
)
