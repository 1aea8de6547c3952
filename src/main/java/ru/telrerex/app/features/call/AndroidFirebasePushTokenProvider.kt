package ru.telrerex.app.features.call

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import ru.telrerex.app.features.login.AuthCodeNotifications

class AndroidFirebasePushTokenProvider(
    private val context: Context,
) : PushTokenProvider {
    override suspend fun getToken(): String {
        // The worker is scheduled even when notifications are off. In that case an empty token is
        // returned.
        PushRegistrationWorker.enqueue(context)
        if (!areNotificationsAvailable(context)) return ""
        return fetchFirebasePushToken()
    }

    override suspend fun deleteToken() {
        PushRegistrationWorker.cancel(context)
        AuthCodeNotifications.cancel(context)
        // Resumes on completion whether the deletion succeeded or failed.
        suspendCoroutine<Unit> { continuation ->
            FirebaseMessaging.getInstance().deleteToken()
                .addOnCompleteListener { continuation.resume(Unit) }
        }
    }
}
