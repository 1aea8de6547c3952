/*
 * SIP client contract: start with an account and listener, control the current call, then stop.
 */
package ru.telrerex.app.features.call

interface SipEngine {
    fun isStopping(): Boolean
    fun start(account: SipAccount, listener: SipEngineListener)
    fun answer()
    fun reject()
    fun hangup()
    fun setMicrophoneMuted(muted: Boolean)
    fun stop()
}
