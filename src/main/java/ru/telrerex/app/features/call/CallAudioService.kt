/*
 * Keeps the app running as a foreground service with the microphone type while an intercom call is
 * in progress. Callers switch it with setActive: starting it posts an ongoing low-importance call
 * notification that opens MainActivity when tapped, and stopping it removes the service.
 */
package ru.telrerex.app.features.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import ru.telrerex.app.MainActivity
import ru.telrerex.app.R

/** Foreground-сервис с типом microphone на время разговора с домофоном. */
internal class CallAudioService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each start command registers the channel and re-posts the notification under id 2010;
     * registering an existing channel again is harmless, and START_NOT_STICKY stops the system
     * from restarting the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Текущий разговор", NotificationManager.IMPORTANCE_LOW),
        )
        val open = PendingIntent.getActivity(
            this, 2010, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Разговор с домофоном")
            .setContentText("Нажмите, чтобы вернуться к разговору")
            .setOngoing(true)
            .setContentIntent(open)
            .setCategory(Notification.CATEGORY_CALL)
            .build()
        // Only Android Q and later accept an explicit foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(2010, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(2010, notification)
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "call_audio"

        fun setActive(context: Context, active: Boolean) {
            val intent = Intent(context, CallAudioService::class.java)
            if (active) {
                // A service started this way must call startForeground soon after, which
                // onStartCommand does.
                context.startForegroundService(intent)
            } else {
                context.stopService(intent)
            }
        }
    }
}
