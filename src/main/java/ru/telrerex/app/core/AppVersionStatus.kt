/*
 * Serializable model of whether an app update is required, with the update URL.
 */
package ru.telrerex.app.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppVersionStatus(
    @SerialName("update_required")
    val updateRequired: Boolean,
    @SerialName("update_url")
    val updateUrl: String,
)
