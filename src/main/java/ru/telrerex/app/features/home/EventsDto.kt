/*
 * Serializable events payload holding an unread count and an event list, each falling back to zero
 * or empty when absent.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.Serializable

@Serializable
data class EventsDto(
    val unread: Int = 0,
    val items: List<EventDto> = emptyList()
)
