/*
 * Stand-in for the native SIP library libtelrerex_baresip.so that AndroidBaresipEngine loads: a
 * Robolectric shadow of the engine's private native methods (the engine's class is instrumented, see
 * robolectric.properties, so its System.loadLibrary is skipped). It registers with SipRegistrar and
 * reports back through the engine's onNativeEvent(code, value) as the library does:
 * 1 registered, 3 incoming (sip:<callId>@host), 4 established, 5 closed, 6 start failed.
 */
package standin.sip

import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(className = "ru.telrerex.app.features.call.AndroidBaresipEngine", isInAndroidSdk = false)
class ShadowAndroidBaresipEngine {
    @RealObject
    private lateinit var engine: Any

    private var callId: Long? = null
    private var established = false
    @Volatile
    private var stopping = false

    @Volatile
    var isMicrophoneMuted = false
        private set

    @Implementation
    protected fun nativeStart(username: String, password: String, host: String, port: Int, transport: String): Int {
        val failure = SipRegistrar.register(username, password, host, port, this)
        if (failure == null) event(1, "") else event(6, failure)
        return 0
    }

    @Implementation
    protected fun nativeAnswer() {
        synchronized(this) {
            if (callId == null || established) return
            established = true
        }
        event(4, "")
    }

    @Implementation
    protected fun nativeReject() = close()

    @Implementation
    protected fun nativeHangup() = close()

    @Implementation
    protected fun nativeSetMicrophoneMuted(muted: Boolean) {
        isMicrophoneMuted = muted
    }

    /** Teardown runs on its own thread, as in the library; nativeIsStopping is true until it ends. */
    @Implementation
    protected fun nativeStop() {
        stopping = true
        thread {
            close()
            SipRegistrar.unregister(this)
            stopping = false
        }
    }

    @Implementation
    protected fun nativeIsStopping(): Boolean = stopping

    internal fun incoming(callId: Long): Boolean {
        synchronized(this) {
            if (this.callId != null || stopping) return false
            this.callId = callId
        }
        event(3, "sip:$callId@${SipRegistrar.HOST}")
        return true
    }

    private fun close() {
        synchronized(this) {
            if (callId == null) return
            callId = null
            established = false
        }
        event(5, "")
    }

    private fun event(code: Int, value: String) {
        ReflectionHelpers.callInstanceMethod<Unit>(
            engine,
            "onNativeEvent",
            ClassParameter.from(Int::class.javaPrimitiveType, code),
            ClassParameter.from(String::class.java, value),
        )
    }
}
