/*
 * Outcome of a contacts request: the loaded contacts, or permission refused.
 */
package ru.telrerex.app.features.invite

sealed interface ContactsAccessResult {
    data class Available(val contacts: List<DeviceContact>) : ContactsAccessResult
    data object Denied : ContactsAccessResult
}
