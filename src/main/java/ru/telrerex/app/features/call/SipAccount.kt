/*
 * Connection settings that the SIP engine needs to register one account.
 */
package ru.telrerex.app.features.call

data class SipAccount(
    val username: String,
    val password: String,
    val host: String,
    val port: Int,
    val transport: String,
)
