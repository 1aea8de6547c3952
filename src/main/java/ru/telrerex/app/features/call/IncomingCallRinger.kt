package ru.telrerex.app.features.call

/**
 * stop takes no call id, so it ends whatever is ringing.
 */
interface IncomingCallRinger {
    fun start(callId: Long)

    fun stop()
}
