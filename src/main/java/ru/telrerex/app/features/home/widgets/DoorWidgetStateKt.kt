@file:JvmName("DoorWidgetStateKt")

package ru.telrerex.app.features.home.widgets

import ru.telrerex.app.features.home.DoorWidgetDoor

/**
 * A null objectId becomes 0, so id 5 gives "5:0" either way.
 */
val DoorWidgetDoor.widgetKey: String get() = "$id:${objectId ?: 0}"
