/*
 * Implements the ringer as notifications: start shows the incoming-call notification for one call
 * id, while stop cancels all of them.
 */
package ru.telrerex.app.features.call

import android.content.Context

class AndroidIncomingCallRinger(context: Context) : IncomingCallRinger {
    private val appContext = context.applicationContext

    override fun start(callId: Long) {
        IncomingCallNotifications.show(appContext, callId)
    }

    override fun stop() {
        IncomingCallNotifications.cancelAll(appContext)
    }
}
