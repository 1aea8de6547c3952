package ru.telrerex.app.features.home

import kotlinx.serialization.Serializable

/** Дверь для виджета. */
@Serializable
data class DoorWidgetDoor(
    val id: Long,
    val name: String,
    val address: String,
    val objectId: Long? = null,
)
