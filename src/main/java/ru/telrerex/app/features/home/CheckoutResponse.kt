/*
 * Serializable holder of a required payment id, payment URL and amount, with the amount kept as a
 * String.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckoutResponse(
    @SerialName("payment_id") val paymentId: Long,
    @SerialName("payment_url") val paymentUrl: String,
    val amount: String,
)
