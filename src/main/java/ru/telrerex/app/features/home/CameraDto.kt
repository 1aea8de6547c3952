/*
 * Holds one camera as decoded from JSON by kotlinx.serialization.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent has_service_access key decodes as true, and absent streams decodes as null.
 */
@Serializable
data class CameraDto(
    val id: Long,
    val name: String,
    val address: String,
    @SerialName("has_service_access") val hasServiceAccess: Boolean = true,
    val streams: Map<String, String>? = null
)
