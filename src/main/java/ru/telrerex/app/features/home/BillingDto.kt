/*
 * Billing data decoded from JSON via kotlinx.serialization, mapping snake_case keys to properties.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent lists decode as empty; total_due and can_pay must be present.
 */
@Serializable
data class BillingDto(
    @SerialName("total_due") val totalDue: String,
    @SerialName("can_pay") val canPay: Boolean,
    val invoices: List<ApartmentInvoiceDto> = emptyList(),
    val payments: List<BillingPaymentDto> = emptyList(),
)
