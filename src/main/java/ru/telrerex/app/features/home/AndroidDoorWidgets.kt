package ru.telrerex.app.features.home

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.russhwolf.settings.Settings
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.telrerex.app.MainActivity
import ru.telrerex.app.R
import ru.telrerex.app.core.AppConfig
import ru.telrerex.app.core.TokenStorage
import ru.telrerex.app.core.network.createPlatformHttpClient
import ru.telrerex.app.features.home.widgets.DoorWidgetConfigurationActivity
import ru.telrerex.app.features.home.widgets.DoorWidgetProvider
import ru.telrerex.app.features.home.widgets.DoorWidgetState
import ru.telrerex.app.features.home.widgets.widgetKey

/**
 * The Android side of the door widget: keeps the doors and bindings in [state], draws the widgets
 * and handles their open-door clicks and the launcher's pin confirmations in [ActionReceiver].
 */
object AndroidDoorWidgets {
    private const val ACTION_OPEN = "ru.telrerex.app.DOOR_WIDGET_OPEN"
    private const val ACTION_PIN = "ru.telrerex.app.DOOR_WIDGET_PIN"
    private const val EXTRA_KEY = "door_widget_key"
    private const val EXTRA_GENERATION = "door_widget_generation"
    private const val EXTRA_NONCE = "door_widget_nonce"
    // Widgets reported lower than this (in dp) use the compact layout.
    private const val COMPACT_BELOW_DP = 110

    private var context: Context? = null
    private var settingsState: DoorWidgetState? = null

    /** The doors and bindings, kept in the app's settings. */
    val state: DoorWidgetState
        get() = settingsState ?: DoorWidgetState(Settings()).also { settingsState = it }

    fun initialize(context: Context) {
        if (this.context === context.applicationContext) return
        this.context = context.applicationContext
        // Another application (a new test sandbox) reads its own settings.
        settingsState = null
    }

    fun owns(context: Context, widgetId: Int): Boolean =
        AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)?.provider == provider(context)

    /** Stores the doors and redraws every widget; before [initialize] only the doors are stored. */
    fun update(doors: List<DoorWidgetDoor>) {
        state.updateDoors(doors)
        val context = context ?: return
        AppWidgetManager.getInstance(context).getAppWidgetIds(provider(context)).forEach { render(context, it) }
    }

    /** Asks the launcher to pin a widget for [door]; false when it can't, so the user adds it by hand. */
    fun pin(door: DoorWidgetDoor): Boolean {
        val context = context ?: return false
        val manager = AppWidgetManager.getInstance(context)
        if (!manager.isRequestPinAppWidgetSupported) return false
        val nonce = UUID.randomUUID().toString()
        state.preparePin(nonce, door)
        // Mutable, so the launcher can add the new widget's id to it.
        val callback = PendingIntent.getBroadcast(
            context,
            nonce.hashCode(),
            Intent(context, ActionReceiver::class.java).setAction(ACTION_PIN).putExtra(EXTRA_NONCE, nonce),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        return manager.requestPinAppWidget(provider(context), null, callback)
    }

    /**
     * Draws the widget: its door with the open button (whose text is [status] when given), or a
     * sign-in prompt once the door list is empty, or "unavailable" when its door is gone.
     */
    fun render(context: Context, widgetId: Int, status: Int? = null) {
        val manager = AppWidgetManager.getInstance(context)
        val height = manager.getAppWidgetOptions(widgetId)
            .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, COMPACT_BELOW_DP)
        val views = RemoteViews(
            context.packageName,
            if (height < COMPACT_BELOW_DP) R.layout.door_widget_compact else R.layout.door_widget,
        )
        val configure = Intent(context, DoorWidgetConfigurationActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        views.setOnClickPendingIntent(R.id.door_widget_configure, activity(context, widgetId, configure))
        val door = state.selection(widgetId)
        when {
            status == R.string.door_widget_login || door == null && state.doors.isEmpty() -> {
                views.setTextViewText(R.id.door_widget_open, context.getString(R.string.door_widget_login))
                views.setOnClickPendingIntent(
                    R.id.door_widget_open,
                    activity(context, widgetId, Intent(context, MainActivity::class.java)),
                )
            }
            door != null -> {
                views.setTextViewText(R.id.door_widget_name, door.name)
                views.setTextViewText(R.id.door_widget_address, door.address)
                views.setTextViewText(R.id.door_widget_open, context.getString(status ?: R.string.door_widget_open))
                val open = Intent(context, ActionReceiver::class.java)
                    .setAction(ACTION_OPEN)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    .putExtra(EXTRA_KEY, door.widgetKey)
                    .putExtra(EXTRA_GENERATION, state.generation)
                views.setOnClickPendingIntent(
                    R.id.door_widget_open,
                    PendingIntent.getBroadcast(
                        context,
                        widgetId,
                        open,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
            }
            else -> {
                views.setTextViewText(R.id.door_widget_open, context.getString(R.string.door_widget_unavailable))
                views.setOnClickPendingIntent(R.id.door_widget_open, activity(context, widgetId, configure))
            }
        }
        manager.updateAppWidget(widgetId, views)
    }

    private fun provider(context: Context) = ComponentName(context, DoorWidgetProvider::class.java)

    private fun activity(context: Context, widgetId: Int, intent: Intent) = PendingIntent.getActivity(
        context,
        widgetId,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    /** Receives the open-door clicks and the launcher's pin confirmations. */
    class ActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            initialize(context)
            val widgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID,
            )
            when (intent.action) {
                ACTION_PIN -> {
                    val nonce = intent.getStringExtra(EXTRA_NONCE) ?: return
                    if (state.finishPin(nonce, widgetId)) render(context, widgetId)
                }
                ACTION_OPEN -> open(
                    context,
                    widgetId,
                    intent.getStringExtra(EXTRA_KEY).orEmpty(),
                    intent.getLongExtra(EXTRA_GENERATION, -1),
                )
            }
        }

        /**
         * Opens the widget's door with the signed-in user's tokens: opening, then opened; a door
         * the server refuses or that is gone shows unavailable, no answer shows unconfirmed, and
         * without tokens the widget asks to log in. A second click within the lease is ignored.
         */
        private fun open(context: Context, widgetId: Int, key: String, generation: Long) {
            val tokens = TokenStorage(Settings())
            if (tokens.accessToken == null) return render(context, widgetId, R.string.door_widget_login)
            val door = state.resolve(widgetId, key, generation)
                ?: return render(context, widgetId, R.string.door_widget_unavailable)
            // A second click while this door is still opening is ignored.
            if (!state.acquire(door)) return
            render(context, widgetId, R.string.door_widget_opening)
            val pending = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                val status = try {
                    val opened = createPlatformHttpClient(tokens, AppConfig.BASE_URL).use {
                        HomeApi(it).openDoor(door.id, door.objectId)
                    }
                    if (opened) R.string.door_widget_opened else R.string.door_widget_unavailable
                } catch (error: Exception) {
                    R.string.door_widget_unconfirmed
                } finally {
                    state.finish(door)
                }
                withContext(Dispatchers.Main) {
                    // A refresh that failed during the call signed the user out.
                    render(context, widgetId, if (tokens.accessToken == null) R.string.door_widget_login else status)
                    pending.finish()
                }
            }
        }
    }
}
