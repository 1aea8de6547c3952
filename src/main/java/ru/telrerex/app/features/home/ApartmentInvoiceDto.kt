/*
 * Holds one apartment invoice decoded from JSON, keeping the period dates, due date and amount as
 * unparsed strings.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map through SerialName; a missing services key decodes to an empty list,
 * while every other field is required.
 */
@Serializable
data class ApartmentInvoiceDto(
    val id: Long,
    @SerialName("apartment_id") val apartmentId: Long,
    val address: String,
    @SerialName("entrance_number") val entranceNumber: String,
    @SerialName("apartment_number") val apartmentNumber: String,
    @SerialName("period_start") val periodStart: String,
    @SerialName("period_end") val periodEnd: String,
    @SerialName("due_date") val dueDate: String,
    val intercom: String,
    val cameras: String,
    val amount: String,
    val status: String,
    @SerialName("can_pay") val canPay: Boolean,
    val services: List<InvoiceServiceDto> = emptyList(),
)
