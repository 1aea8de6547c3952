/*
 * Serializable error body that carries one required detail string.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutErrorResponse(
    val detail: String,
)
