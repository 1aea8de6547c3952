package ru.telrerex.app.core.network

import kotlinx.serialization.Serializable

/** Body of `POST users/refresh`: the refresh token to rotate. */
@Serializable
data class RefreshRequest(val refresh: String)
