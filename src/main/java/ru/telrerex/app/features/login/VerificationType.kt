/*
 * Lists the verification methods, each serialized as the snake_case string in its SerialName.
 */
package ru.telrerex.app.features.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VerificationType {
    @SerialName("caller_id_code") CallerIdCode,
    @SerialName("outgoing_call") OutgoingCall,
    @SerialName("sms") Sms,
    @SerialName("notification") Notification,
}
