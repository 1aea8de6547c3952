/*
 * Pairs a display name with a phone number as national digits.
 */
package ru.telrerex.app.features.invite

data class DeviceContact(
    val name: String,
    val nationalPhone: String,
)
