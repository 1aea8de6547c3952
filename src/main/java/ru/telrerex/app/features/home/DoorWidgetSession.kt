/*
 * Holds the access, refresh and baseUrl strings that the widget code saves as JSON in settings.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.Serializable

@Serializable
internal data class DoorWidgetSession(
    val access: String,
    val refresh: String,
    val baseUrl: String,
)
