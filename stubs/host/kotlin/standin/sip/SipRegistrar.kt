/*
 * Stand-in for the SIP side of the intercom service, which can't be reached here: the registrar that
 * the app's SIP engine registers with (the accounts the server stand-in made for devices), and the
 * intercom's part of a call, played by the run: an INVITE to a registered account.
 */
package standin.sip

object SipRegistrar {
    const val HOST = "127.0.0.1"
    const val PORT = 5060

    private val accounts = mutableMapOf<String, String>()
    private val bindings = mutableMapOf<String, ShadowAndroidBaresipEngine>()

    @Synchronized
    fun addAccount(username: String, password: String) {
        accounts[username] = password
    }

    @Synchronized
    fun removeAccount(username: String) {
        accounts.remove(username)
        bindings.remove(username)
    }

    /** Binds [engine] to the account; null when registered, else why not. */
    @Synchronized
    internal fun register(username: String, password: String, host: String, port: Int, engine: ShadowAndroidBaresipEngine): String? {
        if (host != HOST || port != PORT) return "Connection refused: $host:$port"
        if (accounts[username] != password) return "403 Forbidden"
        bindings[username] = engine
        return null
    }

    @Synchronized
    internal fun unregister(engine: ShadowAndroidBaresipEngine) {
        bindings.values.remove(engine)
    }

    /** True while an engine is registered for [username]. */
    @Synchronized
    fun isRegistered(username: String): Boolean = username in bindings

    /** The intercom calls [username]: INVITE sip:<callId>@host. False when no engine is registered for it or it is busy. */
    fun invite(username: String, callId: Long): Boolean =
        synchronized(this) { bindings[username] }?.incoming(callId) ?: false
}
