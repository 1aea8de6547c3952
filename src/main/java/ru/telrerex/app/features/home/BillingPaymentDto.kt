/*
 * Holds one billing payment as decoded from JSON by kotlinx.serialization.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent paid_at key decodes to null, and an absent addresses key decodes to an empty list.
 */
@Serializable
data class BillingPaymentDto(
    val id: Long,
    val amount: String,
    val status: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("paid_at") val paidAt: String? = null,
    val addresses: List<String> = emptyList()
)
