package ru.telrerex.app.features.call

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.russhwolf.settings.Settings
import java.time.Instant
import ru.telrerex.app.core.TokenStorage
import ru.telrerex.app.features.login.AuthCodeNotifications

class TelreRexFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // When the user is not signed in, every push is dropped, including call pushes.
        if (!TokenStorage(Settings()).isAuthenticated.value) return

        // Messages of any other type are ignored.
        when (message.data["type"]) {
            "incoming_call" -> {
                // A missing or non-numeric call_id drops the message.
                val callId = message.data["call_id"]?.toLongOrNull() ?: return
                if (AndroidIncomingCallEvents.isClosed(callId)) return
                val expiresAt = message.data["expires_at"]
                // A missing or unparseable expires_at counts as fresh. Only a parsed instant in
                // the past drops the call.
                val isStale = expiresAt
                    ?.let { runCatching { Instant.parse(it) }.getOrNull() }
                    ?.isBefore(Instant.now())
                    ?: false
                if (isStale) return

                // The call is recorded before the notification is shown.
                AndroidIncomingCallEvents.incoming(callId)
                IncomingCallNotifications.show(
                    context = this,
                    callId = callId,
                    address = message.data["body"].orEmpty(),
                )
            }
            "call_ended" -> {
                val callId = message.data["call_id"]?.toLongOrNull() ?: return
                AndroidIncomingCallEvents.ended(callId)
                IncomingCallNotifications.cancel(this, callId)
            }
            "login_code" -> {
                // Accepts exactly four digit characters, otherwise the message is dropped.
                val code = message.data["code"]?.takeIf { it.length == 4 && it.all(Char::isDigit) }
                    ?: return
                AuthCodeNotifications.show(this, code)
            }
            "event" -> {
                val eventId = message.data["event_id"]?.toLongOrNull() ?: return
                EventNotifications.show(
                    context = this,
                    eventId = eventId,
                    category = message.data["category"].orEmpty(),
                    title = message.data["title"] ?: "Событие",
                    body = message.data["body"].orEmpty(),
                    kind = message.data["kind"].orEmpty(),
                )
            }
        }
    }

    override fun onNewToken(token: String) {
        // The new token is not passed on; only a registration job is queued.
        PushRegistrationWorker.enqueue(this)
    }
}
