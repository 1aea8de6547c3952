package ru.telrerex.app.features.call

class NoopSipEngine : SipEngine {
    /**
     * Never reports stopping, and every control call is ignored.
     */
    override fun isStopping() = false
    override fun start(account: SipAccount, listener: SipEngineListener) = Unit
    override fun stop() = Unit
    override fun answer() = Unit
    override fun reject() = Unit
    override fun hangup() = Unit
    override fun setMicrophoneMuted(muted: Boolean) = Unit
}
