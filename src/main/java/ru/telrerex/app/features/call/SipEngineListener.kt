/*
 * Callbacks a SIP engine raises for registration results and the incoming call lifecycle.
 */
package ru.telrerex.app.features.call

interface SipEngineListener {
    fun onRegistered()
    fun onRegistrationFailed(message: String)
    fun onIncoming(peerUri: String)
    fun onEstablished()
    fun onClosed(reason: String?)
}
