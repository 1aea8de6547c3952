/*
 * Supplies the Firebase Cloud Messaging token through PushTokenProvider and can remove it again.
 * getToken schedules background registration work, then either returns an empty string when
 * notifications are unavailable or awaits the token. fetchFirebasePushToken turns the Firebase
 * Task callback into a suspending result limited to 45 seconds. deleteToken cancels the
 * registration work and auth-code notifications, then waits for Firebase to finish deleting the
 * token.
 */
package ru.telrerex.app.features.call

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import ru.telrerex.app.features.login.AuthCodeNotifications

class AndroidFirebasePushTokenProvider(
    private val context: Context,
) : PushTokenProvider {
    override suspend fun getToken(): String {
        // The worker is enqueued before the availability check, so it is scheduled even when an
        // empty token is returned.
        PushRegistrationWorker.enqueue(context)
        if (!areNotificationsAvailable(context)) return ""
        return fetchFirebasePushToken()
    }

    override suspend fun deleteToken() {
        PushRegistrationWorker.cancel(context)
        AuthCodeNotifications.cancel(context)
        // Resumes on completion whether deletion succeeded or failed, so failures are never
        // raised. This wait does not respond to coroutine cancellation.
        suspendCoroutine<Unit> { continuation ->
            FirebaseMessaging.getInstance().deleteToken()
                .addOnCompleteListener { continuation.resume(Unit) }
        }
    }
}

/**
 * On timeout withTimeoutOrNull yields null, which becomes an IOException. A Firebase failure
 * propagates its own exception instead.
 */
suspend fun fetchFirebasePushToken(): String = withTimeoutOrNull(
    timeMillis = 45_000L,
) {
    suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    // A successful task whose result is null or blank falls through to the error
                    // path, so an empty string ends in IllegalStateException.
                    if (!token.isNullOrBlank()) {
                        // The isActive check skips resuming once the wait has been cancelled, for
                        // example by the timeout or by the caller.
                        if (continuation.isActive) continuation.resume(token)
                        return@addOnCompleteListener
                    }
                }
                val error = task.exception
                    ?: IllegalStateException("Firebase returned an empty push token")
                Log.w("PeriskopPush", "Unable to obtain FCM registration token", error)
                if (continuation.isActive) continuation.resumeWithException(error)
            }
    }
} ?: throw IOException("FCM registration timed out")

/**
 * True only when notifications are enabled and, on API 33 and above, POST_NOTIFICATIONS is
 * granted. Below 33 the permission check is skipped.
 */
fun areNotificationsAvailable(context: Context): Boolean =
    (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    ) && context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
