/*
 * Device registration response holding SIP credentials, mapped from snake_case JSON keys by
 * kotlinx.serialization.
 */
package ru.telrerex.app.features.call

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SipDeviceDto(
    val id: Long,
    @SerialName("installation_id") val installationId: String,
    val platform: String,
    @SerialName("is_active") val isActive: Boolean,
    @SerialName("sip_username") val sipUsername: String,
    @SerialName("sip_password") val sipPassword: String,
    @SerialName("sip_host") val sipHost: String,
    @SerialName("sip_port") val sipPort: Int,
    @SerialName("sip_transport") val sipTransport: String,
)
