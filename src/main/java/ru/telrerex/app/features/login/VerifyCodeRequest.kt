/*
 * Serializable body pairing a phone number with its verification code.
 */
package ru.telrerex.app.features.login

import kotlinx.serialization.Serializable

@Serializable
data class VerifyCodeRequest(val phone: String, val code: String)
