package ru.telrerex.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The rotated pair from `users/refresh`, under the same keys as AuthResponse. */
@Serializable
data class RefreshResponse(
    @SerialName("access") val accessToken: String,
    @SerialName("refresh") val refreshToken: String,
)
