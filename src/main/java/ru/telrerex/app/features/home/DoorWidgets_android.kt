package ru.telrerex.app.features.home

import com.russhwolf.settings.Settings
import kotlinx.serialization.json.Json

internal fun updateDoorWidgets(doors: List<DoorWidgetDoor>) {
    AndroidDoorWidgets.update(doors)
}

internal fun requestDoorWidget(door: DoorWidgetDoor): Boolean = AndroidDoorWidgets.pin(door)

private const val SESSION_KEY = "door_widget_session"

/**
 * The session lives in the app's settings, where the widget's receiver reads it too. An unreadable
 * value reads as no session.
 */
internal fun readDoorWidgetSession(): DoorWidgetSession? =
    Settings().getStringOrNull(SESSION_KEY)?.let {
        runCatching { Json.decodeFromString<DoorWidgetSession>(it) }.getOrNull()
    }

internal fun saveDoorWidgetSession(session: DoorWidgetSession?) {
    if (session == null) {
        Settings().remove(SESSION_KEY)
    } else {
        Settings().putString(SESSION_KEY, Json.encodeToString(session))
    }
}
