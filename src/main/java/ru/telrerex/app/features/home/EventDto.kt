/*
 * Holds one event record decoded from JSON with kotlinx.serialization, mapping snake_case keys
 * such as created_at onto camelCase properties.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the JSON, but id, kind, category, title and created_at
 * are required, so decoding fails without them.
 */
@Serializable
data class EventDto(
    val id: Long,
    val kind: String,
    val category: String,
    val title: String,
    val detail: String = "",
    val viewed: Boolean = false,
    @SerialName("created_at") val createdAt: String,
    @SerialName("object_id") val objectId: Long? = null,
    val address: String = "",
    @SerialName("intercom_id") val intercomId: Long? = null,
    @SerialName("camera_id") val cameraId: Long? = null,
    @SerialName("call_status") val callStatus: String? = null,
    @SerialName("photo_url") val photoUrl: String? = null,
    @SerialName("archive_at") val archiveAt: String? = null,
)
