/*
 * Holds one object record decoded by kotlinx.serialization from snake_case JSON, tying an
 * apartment address to house, entrance, camera and intercom IDs.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the input; missing ones decode as false or empty.
 */
@Serializable
data class ObjectDto(
    val id: Long,
    @SerialName("house_id") val houseId: Long,
    @SerialName("entrance_id") val entranceId: Long,
    val name: String,
    val address: String,
    val apartment: String,
    val primary: Boolean = false,
    val categories: Map<String, Boolean> = emptyMap(),
    @SerialName("camera_ids") val cameraIds: List<Long> = emptyList(),
    @SerialName("intercom_ids") val intercomIds: List<Long> = emptyList(),
)
