package ru.telrerex.app.features.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.provider.Settings
import ru.telrerex.app.AndroidAppVisibility
import ru.telrerex.app.MainActivity
import ru.telrerex.app.R

/**
 * Shows at most one incoming-call notification at a time. Each call gets its own tag under the
 * fixed NOTIFICATION_ID. The current call id is kept in memory and in SharedPreferences, so it is
 * still known after the process restarts.
 */
object IncomingCallNotifications {
    const val ACTION_INCOMING_CALL = "ru.telrerex.app.action.INCOMING_CALL"
    const val EXTRA_CALL_ID = "incoming_call_id"
    const val EXTRA_CALL_ACTION = "incoming_call_action"
    const val EXTRA_OPENED_FROM_BACKGROUND = "opened_from_background"

    private const val CHANNEL_ID = "incoming_calls_v2"
    private const val NOTIFICATION_ID = 1001
    private const val OPEN_CALL_REQUEST_CODE = 1002
    private const val PREFERENCES_NAME = "incoming_call_notifications"
    private const val CURRENT_CALL_ID_KEY = "current_call_id"
    /**
     * In-memory copy of the stored id. Null means nothing is loaded yet or nothing is stored.
     */
    private var currentCallId: Long? = null

    @Synchronized
    fun show(
        context: Context,
        callId: Long,
        address: String = "",
    ) {
        // A call already closed is never shown again, even if a late push arrives for it.
        if (AndroidIncomingCallEvents.isClosed(callId)) return

        val activeCallId = storedCurrentCallId(context)
        // The same call is already shown and there is no address to update it with
        if (activeCallId == callId && address.isBlank()) {
            return
        }

        val manager = context.getSystemService(NotificationManager::class.java)
        // Removes the previous call's notification so only one stays visible.
        activeCallId?.let { manager.cancel(notificationTag(it), NOTIFICATION_ID) }
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Входящие звонки",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Вызовы с домофона"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(
                Settings.System.DEFAULT_RINGTONE_URI,
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build(),
            )
        }
        // Creating an existing channel again does not change its sound or importance; only name
        // and description are updated.
        manager.createNotificationChannel(channel)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_INCOMING_CALL
            putExtra(EXTRA_CALL_ID, callId)
            // Taken when the notification is posted, not when it is tapped.
            putExtra(EXTRA_OPENED_FROM_BACKGROUND, !AndroidAppVisibility.isVisible)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Every call shares this request code, so FLAG_UPDATE_CURRENT makes the latest call's
        // extras replace earlier ones.
        val openPendingIntent = PendingIntent.getActivity(
            context,
            OPEN_CALL_REQUEST_CODE,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Входящий вызов")
            .setContentText(address.ifBlank { "Домофон" })
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setPriority(Notification.PRIORITY_MAX)
            .setContentIntent(openPendingIntent)
            .setFullScreenIntent(openPendingIntent, true)
            .addAction(callAction(context, callId, "answer", "Ответить", 1003))
            .addAction(callAction(context, callId, "decline", "Отклонить", 1004))
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setTimeoutAfter(60 * 1000L)
            .build()
            .also { it.flags = it.flags or Notification.FLAG_INSISTENT }

        saveCurrentCallId(context, callId)
        manager.notify(notificationTag(callId), NOTIFICATION_ID, notification)
    }

    @Synchronized
    fun cancel(
        context: Context,
        callId: Long,
    ) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.cancel(notificationTag(callId), NOTIFICATION_ID)
        // An end for an older call must not clear the id of the call now shown.
        if (storedCurrentCallId(context) == callId) {
            saveCurrentCallId(context, null)
        }
    }

    @Synchronized
    fun cancelAll(context: Context) {
        // Unlike cancel, this also stops ringing for the stored call.
        storedCurrentCallId(context)?.let { activeCallId ->
            AndroidIncomingCallEvents.stopRinging(activeCallId)
            context.getSystemService(NotificationManager::class.java)
                .cancel(notificationTag(activeCallId), NOTIFICATION_ID)
        }
        saveCurrentCallId(context, null)
    }

    private fun storedCurrentCallId(context: Context): Long? {
        // When the cache is null, preferences are read again on every call.
        currentCallId?.let { return it }
        // The contains check is needed because getLong returns its default of 0 when the key is
        // missing, and 0 could not be told apart from a real id.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .takeIf { it.contains(CURRENT_CALL_ID_KEY) }
            ?.getLong(CURRENT_CALL_ID_KEY, 0)
            ?.also { currentCallId = it }
    }

    private fun saveCurrentCallId(
        context: Context,
        callId: Long?,
    ) {
        currentCallId = callId
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .apply {
                if (callId == null) {
                    remove(CURRENT_CALL_ID_KEY)
                } else {
                    putLong(CURRENT_CALL_ID_KEY, callId)
                }
            }
            .apply()
    }

    /**
     * For example, call 42 gets the tag "incoming_call_42".
     */
    private fun notificationTag(callId: Long): String = "incoming_call_$callId"

    private fun callAction(
        context: Context,
        callId: Long,
        action: String,
        label: String,
        requestCode: Int,
    ): Notification.Action {
        val intent = Intent(context, MainActivity::class.java).apply {
            this.action = ACTION_INCOMING_CALL
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_CALL_ACTION, action)
            putExtra(EXTRA_OPENED_FROM_BACKGROUND, !AndroidAppVisibility.isVisible)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Action.Builder(
            android.R.drawable.sym_action_call,
            label,
            pendingIntent,
        ).build()
    }
}
