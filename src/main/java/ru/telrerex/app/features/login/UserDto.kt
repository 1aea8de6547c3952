/*
 * User record decoded with kotlinx.serialization; snake_case keys map to fields, and profile
 * completeness is derived from both names.
 */
package ru.telrerex.app.features.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent names decode as null; id, phone and avatar have no defaults, so they must be present.
 */
@Serializable
data class UserDto(
    val id: Long,
    val phone: String,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("is_test_account") val isTestAccount: Boolean = false,
    val avatar: String,
) {
    /** Профиль уже заполнен (имя + фамилия). */
    val hasCompletedProfile: Boolean
        get() = !firstName.isNullOrBlank() && !lastName.isNullOrBlank()
}
