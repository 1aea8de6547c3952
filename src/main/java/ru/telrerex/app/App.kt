/*
 * Root composable that builds the app's shared objects once per composition and wires them into
 * the login, home and call UI. One Settings instance feeds token storage, preferences and the
 * installation id, and the HTTP client built on that storage is shared by every API, the image
 * loader and the WHEP client. Effects keyed on the incoming signals, the auth flag and the current
 * route push changes into the telephony controller and navigation. A nullable version status
 * filled by the version check drives an update dialog that the user cannot dismiss.
 */
package ru.telrerex.app

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import coil3.SingletonImageLoader
import coil3.compose.setSingletonImageLoaderFactory
import com.russhwolf.settings.Settings
import ru.telrerex.app.core.AppConfig
import ru.telrerex.app.core.AppPreferences
import ru.telrerex.app.core.AppVersionApi
import ru.telrerex.app.core.AppVersionStatus
import ru.telrerex.app.core.InstallationId
import ru.telrerex.app.core.TokenStorage
import ru.telrerex.app.core.network.createPlatformHttpClient
import ru.telrerex.app.core.network.createPlatformImageLoader
import ru.telrerex.app.features.call.CallPhase
import ru.telrerex.app.features.call.CallScreen
import ru.telrerex.app.features.call.IncomingCallRinger
import ru.telrerex.app.features.call.NoopIncomingCallRinger
import ru.telrerex.app.features.call.NoopPushTokenProvider
import ru.telrerex.app.features.call.NoopSipEngine
import ru.telrerex.app.features.call.PushCallSignal
import ru.telrerex.app.features.call.PushTokenProvider
import ru.telrerex.app.features.call.SipEngine
import ru.telrerex.app.features.call.TelephonyApi
import ru.telrerex.app.features.call.TelephonyController
import ru.telrerex.app.features.home.HomeApi
import ru.telrerex.app.features.home.HomeController
import ru.telrerex.app.features.home.HomeScreen
import ru.telrerex.app.features.home.SnapshotPreviewRepository
import ru.telrerex.app.features.home.WhepClient
import ru.telrerex.app.features.login.AuthApi
import ru.telrerex.app.features.login.LoginController
import ru.telrerex.app.features.login.LoginScreen
import ru.telrerex.app.ui.theme.IntercomTheme

/**
 * The platform hooks default to no-op implementations. The signal parameters matter only through
 * their changes, because each change restarts the effects keyed on them. A null pushCallSignal
 * means no push is pending.
 */
@Composable
fun App(
  sipEngine: SipEngine = NoopSipEngine(),
  incomingCallRinger: IncomingCallRinger = NoopIncomingCallRinger,
  pushTokenProvider: PushTokenProvider = NoopPushTokenProvider(),
  pushCallSignal: PushCallSignal? = null,
  onCallFinished: () -> Unit = {},
  eventSignal: Long? = null,
  registrationRefreshSignal: Int = 0,
  onCallPhaseChanged: (CallPhase) -> Unit = {},
  onFullScreenVideoChanged: (Boolean) -> Unit = {},
  appVersion: String? = null,
) {
  IntercomTheme {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
      // TokenStorage, AppPreferences and InstallationId all read this one remembered Settings
      // instance, so they see the same store across recompositions.
      val settings =
      remember { Settings() }
      val storage = remember {
        TokenStorage(settings)
      }
      // Re-reads the authentication state on every resume. The isAuthenticated flow updated here
      // drives the auth and route effects further down.
      LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        storage.refreshAuthenticationState()
      }
      val preferences = remember {
        AppPreferences(settings)
      }
      val installationId =
      remember { InstallationId(settings).value }
      // Takes the token storage and base URL. Every API object and the image loader below reuse
      // this single client rather than building their own.
      val client = remember { createPlatformHttpClient(storage, AppConfig.BASE_URL) }
      val scope = rememberCoroutineScope()
      val versionApi = remember { AppVersionApi(client) }
      // Stays null until the version check writes a result, and a null value keeps the update
      // dialog hidden.
      val status =
      remember {
        mutableStateOf<AppVersionStatus?>(null)
      }
      val opener =
      LocalUriHandler.current
      // Re-runs the version check whenever appVersion or registrationRefreshSignal changes.
      LaunchedEffect(appVersion, registrationRefreshSignal) { checkAppVersion(appVersion, versionApi, status) }
      val platformContext = LocalContext.current
      // The factory is remembered per client and storage so the same lambda reaches Coil. It is
      // registered before SingletonImageLoader.get is called, so the loader created on first
      // access uses the shared client.
      val imageLoaderFactory =
      remember(client, storage) {
        {
          context: Context ->
          createPlatformImageLoader(context, client, storage)
        }
      }
      setSingletonImageLoaderFactory(imageLoaderFactory)
      val imageLoader =
      remember(platformContext) { SingletonImageLoader.get(platformContext) }
      val snapshotRepository =
      remember(imageLoader, preferences) {
        SnapshotPreviewRepository(platformContext, imageLoader, preferences)
      }
      // Computed once from the auth flag at first composition. Later sign-in and sign-out are
      // handled by syncAuthRoute, not by changing the NavHost start destination.
      val start =
      remember {
        if (storage.isAuthenticated.value) {
          "home"
        } else {
          "login"
        }
      }
      val api = remember { AuthApi(client) }
      val login =
      remember { LoginController(api, storage, scope) }
      val telephonyApi = remember { TelephonyApi(client) }
      val telephony =
      remember {
        // Any platform name starting with "Android" maps to ANDROID, and every other name maps to
        // IOS. initialCallId keeps the push call id only when the signal has not ended, so a
        // signal with ended=true gives null.
        TelephonyController(
          api = telephonyApi,
          sipEngine = sipEngine,
          incomingCallRinger = incomingCallRinger,
          installationId = installationId,
          platform = if (getPlatform().name.startsWith("Android")) "ANDROID" else "IOS",
          pushTokenProvider = pushTokenProvider,
          scope = scope,
          initialCallId = pushCallSignal?.takeUnless { it.ended }?.callId,
          onCallFinished = onCallFinished,
        )
      }
      // Each new push signal object is forwarded to the telephony controller.
      LaunchedEffect(pushCallSignal) { dispatchPushSignal(pushCallSignal, telephony) }
      LaunchedEffect(registrationRefreshSignal) { refreshTelephonyPushToken(telephony) }
      // Keyed on the phase, so the callback fires once for every phase change.
      LaunchedEffect(telephony.state.phase) { notifyCallPhase(onCallPhaseChanged, telephony) }
      val homeApi = remember { HomeApi(client) }
      val whepClient = remember { WhepClient(client) }
      val home =
      remember {
        HomeController(
          api = homeApi,
          whepClient = whepClient,
          tokenStorage = storage,
          snapshotRepository = snapshotRepository,
          scope = scope,
          preferences = preferences,
          onLogout = {
            telephony.stop(unregister = true, accessToken = storage.accessToken) {
              storage.clear()
              snapshotRepository.clear()
            }
          },
          onAccountDeleted = {
            telephony.stopAfterAccountDeletion {
              snapshotRepository.clear()
              storage.clear()
            }
          },
        )
      }
      val navController = rememberNavController()
      val authenticated by storage.isAuthenticated.collectAsState()
      var fullScreenVideo by remember { mutableStateOf(false) }
      // This is null until the back stack has a destination, and a null route keeps showFullScreen
      // false.
      val route = navController.currentBackStackEntryAsState().value?.destination?.route
      val registrationError = telephony.registrationError
      val callActive = telephony.state.phase != CallPhase.IDLE
      // Full-screen video needs all four conditions together. For example, if a call starts while
      // the live view is open, callActive becomes true and showFullScreen drops to false.
      val showFullScreen = authenticated && route == "home" && fullScreenVideo && !callActive
      // Wrapping the callback lets the orientation effects below use the newest callback without
      // being restarted when it changes.
      val notifyFullScreenVideoChange = rememberUpdatedState(onFullScreenVideoChanged)
      LaunchedEffect(showFullScreen) { applyVideoOrientation(showFullScreen, notifyFullScreenVideoChange.value) }
      // Keyed on Unit, so it is set up once and disposed only when App leaves composition.
      DisposableEffect(Unit) { VideoOrientationDisposable(notifyFullScreenVideoChange) }
      // Dark system bars are used only for full-screen video, but full-screen bars also apply
      // during a call.
      SystemBarsEffect(isDarkBackground = showFullScreen, fullScreen = showFullScreen || callActive)
      // Starts telephony each time authenticated becomes true; on sign-out stops it and resets the
      // session's snapshots and controllers.
      LaunchedEffect(authenticated) { applyAuthState(telephony, snapshotRepository, login, home, authenticated) }
      // Keyed on both values, so either a change in auth state or a navigation change realigns the
      // route with the auth state.
      LaunchedEffect(authenticated, route) { syncAuthRoute(route, navController, authenticated) }
      // Each new error value cancels the previous pending clear and starts a fresh delay.
      LaunchedEffect(registrationError) { clearRegistrationErrorAfterDelay(registrationError, telephony) }
      Box(Modifier.fillMaxSize()) {
        // While a call is active the NavHost leaves composition entirely, and the call screen
        // takes its place.
        if (callActive) {
          CallScreen(
            controller = telephony,
            accessToken = storage.accessToken,
            whepClient = whepClient,
          )
        } else {
          NavHost(
            navController = navController,
            startDestination = start,
            modifier = Modifier.fillMaxSize(),
          ) {
            composable("login") { LoginScreen(login) }
            composable("home") {
              HomeScreen(
                controller = home,
                onLiveViewVisibilityChanged = { fullScreenVideo = it },
                eventSignal = eventSignal,
              )
            }
          }
          // The banner appears only for a signed-in user with a registration error. Its close
          // button clears exactly the error value that is being shown.
          if (authenticated && registrationError != null) {
            Surface(
              modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(16.dp),
              shape = RoundedCornerShape(14.dp),
              color = MaterialTheme.colorScheme.errorContainer,
              contentColor = MaterialTheme.colorScheme.onErrorContainer,
              shadowElevation = 6.dp,
            ) {
              Row(
                modifier = Modifier.padding(start = 16.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
              ) {
                Text(registrationError, modifier = Modifier.padding(vertical = 12.dp))
                IconButton(
                  onClick = { telephony.clearRegistrationError(registrationError) }
                ) {
                  Icon(Icons.Default.Close, contentDescription = "Закрыть")
                }
              }
            }
          }
        }
      }
      // The dialog is hidden during a call. Its empty onDismissRequest means back presses and
      // outside taps do not close it, so only the update button acts.
      val versionStatus = status.value
      if (versionStatus?.updateRequired == true && !callActive) {
        AlertDialog(
          onDismissRequest = {},
          confirmButton = {
            TextButton(onClick = { opener.openUri(status.value!!.updateUrl) }, content = ComposableSingletonsApp.updateButtonLabel)
          },
          title = ComposableSingletonsApp.updateTitle,
          text = ComposableSingletonsApp.updateMessage,
        )
      }
    }
  }
}
