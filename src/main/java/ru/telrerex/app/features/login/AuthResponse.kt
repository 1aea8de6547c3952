package ru.telrerex.app.features.login

import kotlinx.serialization.Serializable

/**
 * Every field is required, so a missing key fails decoding.
 */
@Serializable
data class AuthResponse(
    val refresh: String,
    val access: String,
    val user: UserDto,
)
