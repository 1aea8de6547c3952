package ru.telrerex.app.features.home

internal fun updateDoorWidgets(doors: List<DoorWidgetDoor>) {
    AndroidDoorWidgets.update(doors)
}

internal fun requestDoorWidget(door: DoorWidgetDoor): Boolean = AndroidDoorWidgets.pin(door)

/**
 * Android keeps no widget session: reads always return null and saves are ignored.
 */
internal fun readDoorWidgetSession(): DoorWidgetSession? = null

internal fun saveDoorWidgetSession(session: DoorWidgetSession?) = Unit
