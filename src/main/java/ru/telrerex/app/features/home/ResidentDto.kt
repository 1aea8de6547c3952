/*
 * Holds one resident record for kotlinx.serialization; only avatar may be null.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.Serializable

@Serializable
data class ResidentDto(
    val id: Long,
    val name: String,
    val avatar: String?,
    val role: String,
)
