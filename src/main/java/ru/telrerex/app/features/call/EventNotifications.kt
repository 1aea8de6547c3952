/*
 * Posts Android notifications for app events, picking a channel from the event's kind and
 * category, and suppresses support replies that are already acknowledged. initialize must run
 * first, because acknowledgeSupport returns silently until a context has been stored. Acknowledged
 * ids are persisted and also cancel any shown notification. Cancelling works because it uses the
 * same "event_<id>" tag and hashCode id that show posts with. Both mutating methods are
 * synchronized on the object, so acknowledging and showing cannot interleave.
 */
package ru.telrerex.app.features.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.russhwolf.settings.Settings
import ru.telrerex.app.MainActivity
import ru.telrerex.app.R
import ru.telrerex.app.core.AppConfig
import ru.telrerex.app.features.home.AcknowledgedSupportEvents

object EventNotifications {
    const val EXTRA_EVENT_ID = "event_id"
    private const val CHANNEL_NEWS = "events_news"
    private const val CHANNEL_SUPPORT = "support_messages"
    private const val CHANNEL_REQUESTS = "connection_requests"
    /**
     * Set only by initialize; while null, acknowledgeSupport has no context and does nothing.
     */
    @Volatile private var applicationContext: Context? = null
    /**
     * Created on first use; the key includes BASE_URL, so each server keeps a separate set of
     * acknowledged ids.
     */
    private val acknowledgedSupport by lazy {
        AcknowledgedSupportEvents(
            Settings(),
            "support_read_event_ids:" + AppConfig.BASE_URL,
        )
    }

    fun initialize(context: Context) {
        applicationContext = context.applicationContext
        removeObsoleteChannels(context)
    }

    @Synchronized
    fun acknowledgeSupport(eventIds: List<Long>) {
        val context = applicationContext ?: return
        // Drops non-positive ids and duplicates; for example, [5, 5, 0] becomes [5].
        val ids = eventIds.filter { it > 0 }.distinct()
        if (ids.isEmpty()) return
        acknowledgedSupport.add(ids)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Tag and id must match the values passed to notify in show, or the notification would
        // stay visible.
        ids.forEach { manager.cancel("event_$it", it.hashCode()) }
    }

    /**
     * Called from initialize and again on every show, so the news channel is removed even if
     * something recreated it.
     */
    fun removeObsoleteChannels(context: Context) {
        context.getSystemService(NotificationManager::class.java)
            .deleteNotificationChannel(CHANNEL_NEWS)
    }

    @Synchronized
    fun show(
        context: Context,
        eventId: Long,
        category: String,
        title: String,
        body: String,
        kind: String = "",
    ) {
        removeObsoleteChannels(context)
        // Checks run in this order: acknowledged support replies are dropped first, and the news
        // category is never shown.
        if (kind == "support_reply" && acknowledgedSupport.contains(eventId)) return
        if (category == "news") return
        if (!areNotificationsAvailable(context)) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // Kind overrides category; an unknown category falls back to system, so "promo" yields
        // "events_system".
        val channelId = if (kind == "support_reply") CHANNEL_SUPPORT
        else if (kind == "connection_request") CHANNEL_REQUESTS
        else "events_${
            setOf(
                "missed_calls",
                "camera_events",
                "financial",
                "system",
                "service_information",
            ).firstOrNull { it == category } ?: "system"
        }"
        val channelName = if (kind == "support_reply") "Чат поддержки"
            else if (kind == "connection_request") "Статусы заявок" else when (category) {
                "missed_calls" -> "Пропущенные вызовы"
                "camera_events" -> "События камер"
                "financial" -> "Оплата услуг"
                "service_information" -> "Важная информация"
                else -> "Системные события"
            }
        // Only the support and request kinds get high importance. An already existing channel
        // keeps its original importance, because re-creating it only updates the name.
        val importance = if (kind in setOf("support_reply", "connection_request")) NotificationManager.IMPORTANCE_HIGH
            else NotificationManager.IMPORTANCE_DEFAULT
        manager.createNotificationChannel(NotificationChannel(channelId, channelName, importance))
        // Long.hashCode is stable per event. The same event reuses its request code, and
        // FLAG_UPDATE_CURRENT then refreshes that pending intent's extras.
        val requestCode = eventId.hashCode()
        val openIntent = Intent(context, MainActivity::class.java).apply {
            action = "ru.telrerex.app.OPEN_EVENT"
            putExtra(EXTRA_EVENT_ID, eventId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // Posting the same event id again replaces its earlier notification instead of adding a
        // second one.
        manager.notify("event_$eventId", eventId.hashCode(), notification)
    }

}
