/*
 * The auth part of the server stand-in's memory (see StandInServer.kt): the minimum app version, which
 * verification send-code starts, the login codes it issued and the outgoing-call verifications.
 */
package standin.server

import java.util.UUID
import kotlin.random.Random

class AuthState {
    /** Versions below this one are answered update_required. */
    @Volatile var minimumVersion: String = "1.0.0"
    @Volatile var updateUrl: String = "market://details?id=ru.telrerex.app"

    /** What send-code starts unless the app forces a call: sms, caller_id_code, notification or outgoing_call. */
    @Volatile var codeType: String = "sms"
    @Volatile var codeLength: Int = 4

    /** The number users call to verify by an outgoing call, and how long a verification waits for it. */
    @Volatile var callPhone: String = "+79001112233"
    @Volatile var callTtlMillis: Long = 120_000

    class CallVerification(val id: String, val phone: String, val deadline: Long) {
        var callReceived = false
        var tokens: Pair<String, String>? = null
    }

    private val codes = mutableMapOf<String, String>()
    private val calls = mutableMapOf<String, CallVerification>()

    @Synchronized
    fun issueCode(phone: String): String =
        (1..codeLength).joinToString("") { Random.nextInt(10).toString() }.also { codes[phone] = it }

    /** The code last issued to [phone] (what the SMS, the caller id or the other device shows). */
    @Synchronized
    fun codeFor(phone: String): String? = codes[phone]

    /** True when [code] is the one issued to [phone]; the code is spent then. */
    @Synchronized
    fun takeCode(phone: String, code: String): Boolean = (codes[phone] == code).also { if (it) codes.remove(phone) }

    @Synchronized
    fun startCall(phone: String): CallVerification =
        CallVerification(UUID.randomUUID().toString(), phone, System.currentTimeMillis() + callTtlMillis).also { calls[it.id] = it }

    @Synchronized
    fun call(id: String): CallVerification? = calls[id]

    /** The stand-in is told that the call from [phone] came in: its open verifications are verified. */
    @Synchronized
    fun callCameIn(phone: String) {
        val now = System.currentTimeMillis()
        calls.values.filter { it.phone == phone && now <= it.deadline }.forEach { it.callReceived = true }
    }
}
