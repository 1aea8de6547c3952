package ru.telrerex.app.features.call

/**
 * Ignores start and stop, so no sound is ever played.
 */
object NoopIncomingCallRinger : IncomingCallRinger {
    override fun start(callId: Long) = Unit

    override fun stop() = Unit
}
