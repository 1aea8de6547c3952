/*
 * Holds three permission flags and a refresh callback; needsAttention is true if any flag is
 * false, and full-screen calls default to enabled.
 */
package ru.telrerex.app.features.home

class NotificationPermissionState(
    val notificationsEnabled: Boolean,
    val microphoneEnabled: Boolean,
    val fullScreenCallsEnabled: Boolean = true,
    val refresh: () -> Unit,
) {
    val needsAttention: Boolean
        get() = !notificationsEnabled || !microphoneEnabled || !fullScreenCallsEnabled
}
