/*
 * Receives home-screen widget broadcasts and hands them to AndroidDoorWidgets. Each callback first
 * calls initialize with the context, then either renders the affected widget ids or changes the
 * shared state object. Deletion removes ids from that state, and restore moves state from old ids
 * to new ones before rendering.
 */
package ru.telrerex.app.features.home.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import ru.telrerex.app.features.home.AndroidDoorWidgets

class DoorWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        AndroidDoorWidgets.initialize(context)
        ids.forEach { appWidgetId ->
            AndroidDoorWidgets.render(context, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, ids: IntArray) {
        AndroidDoorWidgets.initialize(context)
        ids.forEach(AndroidDoorWidgets.state::remove)
    }

    override fun onRestored(context: Context, oldIds: IntArray, newIds: IntArray) {
        AndroidDoorWidgets.initialize(context)
        // zip pairs ids by position and stops at the shorter array. State is moved here so that
        // the rendering below sees the new ids.
        oldIds.zip(newIds).forEach { (oldId, newId) ->
            AndroidDoorWidgets.state.restore(oldId, newId)
        }
        newIds.forEach { AndroidDoorWidgets.render(context, it) }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        options: Bundle,
    ) {
        AndroidDoorWidgets.initialize(context)
        AndroidDoorWidgets.render(context, id)
    }
}
