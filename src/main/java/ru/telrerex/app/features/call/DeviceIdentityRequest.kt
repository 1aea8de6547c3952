/*
 * Serializable request body whose single value is written under the key installation_id.
 */
package ru.telrerex.app.features.call

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceIdentityRequest(
  @SerialName(value = "installation_id")
  val installationId: String,
)
