/*
 * Defines three home tabs, each pairing a displayed Russian title with a rounded Material icon.
 */
package ru.telrerex.app.features.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DoorFront
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each tab's ordinal and its position in values(), so reordering entries
 * changes both.
 */
enum class HomeTab(val title: String, val icon: ImageVector) {
    Doors("Домофоны", Icons.Rounded.DoorFront),
    Cameras("Камеры", Icons.Rounded.Videocam),
    Profile("Профиль", Icons.Rounded.Person)
}
