/*
 * Serializable service entry with amount and status kept as strings; canPay maps to the key
 * can_pay.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InvoiceServiceDto(
    val id: Long,
    val service: String,
    val name: String,
    val amount: String,
    val status: String,
    @SerialName("can_pay") val canPay: Boolean,
)
