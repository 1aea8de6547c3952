package ru.telrerex.app.features.home

internal actual fun updateDoorWidgets(doors: List<DoorWidgetDoor>) {
    AndroidDoorWidgets.update(doors)
}

internal actual fun requestDoorWidget(door: DoorWidgetDoor): Boolean = AndroidDoorWidgets.pin(door)

/**
 * Android keeps no widget session: reads always return null and saves are ignored.
 */
internal actual fun readDoorWidgetSession(): DoorWidgetSession? = null

internal actual fun saveDoorWidgetSession(session: DoorWidgetSession?) = Unit
