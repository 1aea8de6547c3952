/*
 * States of an outgoing-call check; each constant serializes as its lowercase SerialName, such as
 * "pending".
 */
package ru.telrerex.app.features.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class OutgoingCallStatus {
    @SerialName("pending")
    Pending,

    @SerialName("verified")
    Verified,

    @SerialName("expired")
    Expired,
}
