/*
 * Connects the SipEngine interface to a native SIP library through JNI. App calls go straight to
 * the external functions. The native layer calls back onNativeEvent with an integer code and a
 * string, which is reposted to the main thread and turned into SipEngineListener calls. The
 * listener stored by start is shared by answer and the event callback. Audio routing spans a call:
 * answer switches to communication mode on the speaker, and a closed event restores normal mode.
 */
package ru.telrerex.app.features.call

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

class AndroidBaresipEngine(context: Context) : SipEngine {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Used only by onNativeEvent, so listener callbacks never run on the thread the native code
     * calls from.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null until start runs, and every later use goes through ?., so events that arrive before
     * start are silently dropped.
     */
    private var listener: SipEngineListener? = null

    override fun start(account: SipAccount, listener: SipEngineListener) {
        this.listener = listener
        val host = account.host
        val port = account.port
        // Lowercased so that, for example, "UDP" and "udp" both reach native code as "udp".
        val transport = account.transport.lowercase()
        Log.i(TAG, "Starting SIP on $host:$port/$transport")
        val startResult = nativeStart(
            username = account.username,
            password = account.password,
            host = host,
            port = port,
            transport = transport,
        )
        // A nonzero code is reported as a registration failure with the code in the message, so -1
        // shows as "(-1)". On zero nothing is reported here, and later outcomes arrive only
        // through onNativeEvent.
        if (startResult != 0) {
            Log.e(TAG, "Native SIP start returned error $startResult")
            listener.onRegistrationFailed("Не удалось запустить SIP ($startResult)")
        }
    }

    override fun answer() {
        // Without microphone permission the call is rejected instead of answered. The reason goes
        // straight to onClosed, and the audio route is never changed.
        if (appContext.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            nativeReject()
            listener?.onClosed("Для разговора разрешите доступ к микрофону в настройках приложения")
            return
        }
        // The route is set before nativeAnswer so that audio starts on the speaker.
        routeCallToSpeaker()
        nativeAnswer()
    }

    override fun reject() {
        nativeReject()
    }

    override fun hangup() {
        nativeHangup()
    }

    override fun setMicrophoneMuted(muted: Boolean) {
        nativeSetMicrophoneMuted(muted)
    }

    private fun routeCallToSpeaker() {
        // runCatching swallows any exception from the audio service, so a routing failure still
        // lets nativeAnswer run.
        runCatching {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            // On API 31 and above, the built-in speaker is taken from
            // availableCommunicationDevices, and nothing is set if none is listed. Older versions
            // fall back to the deprecated speakerphone flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let(audioManager::setCommunicationDevice)
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = true
            }
        }
    }

    override fun stop() {
        nativeStop()
    }

    override fun isStopping(): Boolean = nativeIsStopping()

    // Called from native code; events are delivered to the listener on the main thread.
    private fun onNativeEvent(event: Int, value: String) {
        // Posted events run on the main looper in the order they were posted.
        mainHandler.post {
            // Only the two failure codes are logged. Codes not matched by the when below are
            // ignored.
            if (event == EVENT_REGISTRATION_FAILED || event == EVENT_START_FAILED) {
                Log.e(TAG, "SIP event $event: $value")
            }
            when (event) {
                EVENT_REGISTERED -> listener?.onRegistered()
                EVENT_REGISTRATION_FAILED,
                EVENT_START_FAILED -> listener?.onRegistrationFailed(
                    value.ifBlank { "Не удалось зарегистрировать SIP" },
                )
                EVENT_INCOMING -> listener?.onIncoming(value)
                EVENT_ESTABLISHED -> listener?.onEstablished()
                EVENT_CLOSED -> {
                    // The route is reset before the listener hears of the close, so normal mode is
                    // restored for every closed call, whether or not answer changed the route.
                    resetAudioRoute()
                    // A blank reason is passed on as null.
                    listener?.onClosed(value.ifBlank { null })
                }
            }
        }
    }

    /**
     * Undoes routeCallToSpeaker, setting the mode back to normal last. Like the forward step, it
     * ignores any audio-service exception.
     */
    private fun resetAudioRoute() {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = false
            }
            audioManager.mode = AudioManager.MODE_NORMAL
        }
    }

    /**
     * Returns 0 on success. start treats any other value as an error code.
     */
    private external fun nativeStart(
        username: String,
        password: String,
        host: String,
        port: Int,
        transport: String,
    ): Int

    private external fun nativeAnswer()
    private external fun nativeReject()
    private external fun nativeHangup()
    private external fun nativeSetMicrophoneMuted(muted: Boolean)
    private external fun nativeStop()
    private external fun nativeIsStopping(): Boolean

    private companion object {
        init {
            // Loads the native library that backs the external functions of this class.
            System.loadLibrary("telrerex_baresip")
        }

        const val TAG = "TelreRexSIP"

        // Event codes passed to onNativeEvent by the native layer.
        const val EVENT_REGISTERED = 1
        const val EVENT_REGISTRATION_FAILED = 2
        const val EVENT_INCOMING = 3
        const val EVENT_ESTABLISHED = 4
        const val EVENT_CLOSED = 5
        const val EVENT_START_FAILED = 6
    }
}
