package ru.telrerex.app.call

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SettingsInitializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.telrerex.app.core.AppConfig
import ru.telrerex.app.dispatchPushSignal
import ru.telrerex.app.core.InstallationId
import ru.telrerex.app.core.TokenStorage
import ru.telrerex.app.core.network.createPlatformHttpClient
import ru.telrerex.app.features.call.AndroidBaresipEngine
import ru.telrerex.app.features.call.AndroidFirebasePushTokenProvider
import ru.telrerex.app.features.call.AndroidIncomingCallEvents
import ru.telrerex.app.features.call.AndroidIncomingCallRinger
import ru.telrerex.app.features.call.PushRegistrationWorker
import ru.telrerex.app.features.call.TelephonyApi
import ru.telrerex.app.features.call.TelephonyController
import ru.telrerex.app.features.call.TelreRexFirebaseMessagingService
import ru.telrerex.app.features.home.HomeApi
import standin.server.CallState
import standin.server.HomeState
import standin.server.ServerState
import standin.server.StandInServer
import standin.sip.SipRegistrar

/** A signed-in user with an apartment and its intercom on the server stand-in, and the app's call parts built as MainActivity/App build them. */
abstract class CallFixture {
    protected val context: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var server: StandInServer
    protected lateinit var user: ServerState.User
    protected lateinit var intercom: HomeState.Intercom
    protected lateinit var storage: TokenStorage
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    protected val calls: CallState get() = server.state.calls
    protected lateinit var engine: AndroidBaresipEngine

    @Before
    fun signIn() {
        SettingsInitializer().create(context)
        // WorkManager as androidx.startup would start it, on an in-memory database and without schedulers:
        // enqueued work stays queued and tests run the worker themselves (runPushRegistration).
        val configuration = Configuration.Builder().build()
        val database = WorkDatabase.create(context, taskExecutor.serialTaskExecutor, configuration.clock, true)
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, taskExecutor, database, schedulersCreator = { _, _, _, _, _, _ -> emptyList() }))
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        server = StandInServer().start()
        val home = server.state.home
        user = server.state.userByPhone("+79001234567")
        val house = home.addHouse("ул. Садовая, 5")
        val entrance = home.addEntrance(house, "2")
        home.addResident(user, home.addApartment(entrance, "41"))
        intercom = home.addIntercom(house, entrance, "Подъезд 2")
        val (access, refresh) = server.state.issueTokens(user)
        storage = TokenStorage(Settings()).apply { saveTokens(access, refresh) }
    }

    @After
    fun stopServer() {
        // Cancelled requests finish on the main looper; run it until they have, so no lock stays held.
        scope.cancel()
        waitUntil { scope.coroutineContext[Job]!!.children.none() }
        server.stop()
        WorkManagerImpl.setDelegate(null)
    }

    private val taskExecutor = WorkManagerTaskExecutor(Runnable::run)

    /** Runs PushRegistrationWorker once, as WorkManager runs a CoroutineWorker (on Dispatchers.Default). */
    protected fun runPushRegistration(): ListenableWorker.Result {
        val parameters = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run,
            Dispatchers.Default, taskExecutor, Configuration.Builder().build().workerFactory,
            { _, _, _ -> throw UnsupportedOperationException() }, { _, _, _ -> throw UnsupportedOperationException() },
        )
        val work = CoroutineScope(Dispatchers.Default).async { PushRegistrationWorker(context, parameters).doWork() }
        waitUntil { work.isCompleted }
        return work.getCompleted()
    }

    protected fun telephony(onCallFinished: () -> Unit = {}) = TelephonyController(
        api = TelephonyApi(createPlatformHttpClient(storage, AppConfig.BASE_URL)),
        sipEngine = AndroidBaresipEngine(context).also { engine = it },
        incomingCallRinger = AndroidIncomingCallRinger(context),
        installationId = InstallationId(Settings()).value,
        platform = "ANDROID",
        pushTokenProvider = AndroidFirebasePushTokenProvider(context),
        scope = scope,
        onCallFinished = onCallFinished,
    )

    /** [telephony] after the sign-in start, once its SIP account is registered. */
    protected fun started(telephony: TelephonyController) = telephony.apply {
        start()
        waitUntil { device()?.let { SipRegistrar.isRegistered(it.sipUsername) } == true }
    }

    /** A test call of the user's intercom, as the intercom screen starts it (POST intercoms/{id}/test-call). */
    protected fun testCall(): CallState.Call {
        assertTrue(runBlocking { HomeApi(createPlatformHttpClient(storage, AppConfig.BASE_URL)).startTestCall(intercom.id) })
        return calls.calls.last()
    }

    /** The call's push, delivered by FCM and handed to [telephony] as App hands on the push signal. */
    protected fun deliver(call: CallState.Call, telephony: TelephonyController, data: Map<String, String> = calls.incomingPush(call)) {
        push(data)
        dispatchPushSignal(AndroidIncomingCallEvents.signal.value, telephony)
    }

    /** This installation's device on the server, once registered. */
    protected fun device() = calls.devices.firstOrNull { it.installationId == InstallationId(Settings()).value }

    /** Delivers a data push to the app's messaging service as FCM does. */
    protected fun push(data: Map<String, String>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").apply { data.forEach { (k, v) -> putExtra(k, v) } }
        Robolectric.buildService(TelreRexFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    /** Runs the main looper until [condition] holds (network answers arrive on other threads). */
    protected fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMillis ms" }
            Thread.sleep(10)
        }
    }
}
