/*
 * Serializable holder for optional service ids, written under key service_ids; null by default.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequest(
    @SerialName("service_ids") val serviceIds: List<Long>? = null,
)
