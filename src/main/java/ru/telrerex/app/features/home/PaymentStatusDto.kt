package ru.telrerex.app.features.home

import kotlinx.serialization.Serializable

/**
 * Reply to payments/{id}; "PAID" once the payment is confirmed.
 */
@Serializable
data class PaymentStatusDto(
    val status: String,
)
