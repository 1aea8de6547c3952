package ru.telrerex.app.features.login

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import ru.telrerex.app.MainActivity
import ru.telrerex.app.R

object AuthCodeNotifications {
    private const val CHANNEL_ID = "login_codes"
    private const val NOTIFICATION_ID = 10001

    fun show(context: Context, code: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Коды подтверждения",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Коды для входа в приложение"
            // On a secure lockscreen, the code text stays hidden.
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        // Re-creating an existing channel only updates its name and description, so calling this
        // on every show is harmless.
        manager.createNotificationChannel(channel)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // FLAG_IMMUTABLE is required when targeting Android 12 and later. FLAG_UPDATE_CURRENT
        // refreshes any existing matching intent.
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or
            PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            openIntent,
            pendingIntentFlags,
        )

        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Код подтверждения")
            .setContentText("Код для входа: $code")
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setTimeoutAfter(300_000)
            .build()
        // The fixed id makes each new code replace the previous one instead of stacking.
        manager.notify(NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context) {
        context.getSystemService(NotificationManager::class.java)
            .cancel(NOTIFICATION_ID)
    }
}
