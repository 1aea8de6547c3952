/*
 * Builds the signed-in home area as a Compose navigation graph whose start route holds a
 * bottom-tab scaffold and whose other routes show detail, history, settings and payment screens,
 * all driven by one shared HomeController. Screens hand data to each other by writing controller
 * fields such as selectedCamera, selectedIntercom, selectedInviteApartment and paymentUrl before
 * navigating, and the camera, intercom, invite and payment routes render nothing while their field
 * is null. Effects reload data on every resume, push door widgets once intercoms finish loading,
 * show controller messages in a snackbar and route incoming event ids through openEvent.
 * Full-screen live view is reported to the caller only while a camera or intercom route is
 * current.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ru.telrerex.app.features.invite.InviteUserScreen
import ru.telrerex.app.features.login.UserDto
import kotlin.time.Instant

@Composable
fun HomeScreen(
    controller: HomeController,
    onLiveViewVisibilityChanged: (Boolean) -> Unit = {},
    eventSignal: Long? = null,
    allowAddressPrompt: Boolean = true
) {
    // Fires on every resume, the first one included, so coming back to the screen refreshes
    // profile, billing, intercoms and cameras.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        controller.loadProfile()
        controller.loadBilling()
        controller.loadIntercoms()
        controller.loadCameras()
    }
    val navController = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    var fullScreen by remember { mutableStateOf(false) }
    // Keyed on the user id, so switching accounts resets the flag instead of carrying a pending
    // prompt over to another user.
    var showAddressPrompt by remember(controller.user?.id) { mutableStateOf(false) }
    val userId = controller.user?.id
    val initialized = controller.portal.initialized
    // Prompt a user without any objects or requests to add an address, once per user.
    LaunchedEffect(userId, initialized) {
        // The id is read again inside the effect rather than taken from the key, and a signed-out
        // user (null id) ends the effect here.
        val currentUserId = controller.user?.id ?: return@LaunchedEffect
        // Waiting for initialized avoids treating the empty lists that exist before the first
        // portal load as a user with no addresses.
        if (!controller.portal.initialized || controller.preferences.hasSeenAddressPrompt(currentUserId)) return@LaunchedEffect
        if (controller.portal.objects.isEmpty() && controller.portal.requests.isEmpty()) {
            showAddressPrompt = true
        } else {
            // A user who already has objects or requests is marked as seen at once, so later
            // emptiness of those lists never brings the prompt back.
            controller.preferences.markAddressPromptSeen(currentUserId)
        }
    }
    LaunchedEffect(
        controller.intercoms,
        controller.portal.objects,
        controller.isIntercomsLoading
    ) {
        // Skipping while loading keeps the widgets from being replaced by a partial or empty
        // intercom list in the middle of a reload.
        if (controller.isIntercomsLoading) return@LaunchedEffect
        // Only intercoms with service access become widget doors, each paired with the portal
        // object id that intercomObjectId resolves for it.
        updateDoorWidgets(
            controller.intercoms.filter { it.hasServiceAccess }.map { intercom ->
                DoorWidgetDoor(
                    intercom.id,
                    intercom.entrance,
                    intercom.house,
                    intercomObjectId(
                        controller.portal.objects,
                        null,
                        intercom.id
                    )
                )
            }
        )
    }
    val backStackEntry by navController.currentBackStackEntryAsState()
    val route = backStackEntry?.destination?.route
    // Both conditions must hold: with fullScreen still true but the route back at "home", the
    // callback receives false.
    LaunchedEffect(fullScreen, route) {
        onLiveViewVisibilityChanged(fullScreen && route in listOf("camera", "intercom"))
    }
    // Leaving composition always reports live view as hidden, so the caller is not left in a
    // live-view state.
    DisposableEffect(Unit) {
        onDispose { onLiveViewVisibilityChanged(false) }
    }
    // portal.error is a key only so the effect reruns when it changes; the message is cleared
    // after showSnackbar returns, and a key change during display cancels that wait and skips the
    // clear.
    LaunchedEffect(controller.actionMessage, controller.portal.error) {
        controller.actionMessage?.let {
            snackbarHostState.showSnackbar(it)
            controller.clearActionMessage()
        }
    }
    LaunchedEffect(eventSignal) {
        val eventId = eventSignal ?: return@LaunchedEffect
        // The last handled id is kept on the controller, not in remember, so a repeated signal
        // with the same value is ignored and a new one is recorded before navigating.
        if (controller.consumedEventSignal == eventId) return@LaunchedEffect
        controller.consumedEventSignal = eventId
        openEvent(controller, navController, eventId)
    }
    LaunchedEffect(route, controller.paymentUrl) {
        // Pops the payment route whenever it is on top without a URL, which would otherwise show
        // an empty destination.
        if (route == "payment" && controller.paymentUrl == null) navController.popBackStack()
    }
    // The dialog appears only over the home route and when the caller allows it; dismissing marks
    // the prompt as seen for the current user.
    if (showAddressPrompt && allowAddressPrompt && route == "home") {
        AddAddressDialog(
            portal = controller.portal,
            onDismiss = {
                controller.user?.id?.let { controller.preferences.markAddressPromptSeen(it) }
                showAddressPrompt = false
            }
        )
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        // Routes are plain strings that must match every navigate call here and the routes chosen
        // in openEvent.
        NavHost(navController, startDestination = "home", modifier = Modifier.fillMaxSize()) {
            composable("home") { Scaffold(
                bottomBar = {
                    NavigationBar(
                        containerColor = MaterialTheme.colorScheme.surfaceContainer,
                        tonalElevation = 0.dp
                    ) {
                        // Tabs switch via controller state, not navigation, so changing tabs adds
                        // no back stack entries.
                        HomeTab.entries.forEach { tab ->
                            val selected = controller.selectedTab == tab
                            NavigationBarItem(
                                selected = selected,
                                onClick = { controller.selectedTab = tab },
                                icon = { Icon(tab.icon, tab.title) },
                                label = { Text(tab.title, maxLines = 1) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                                    selectedTextColor = MaterialTheme.colorScheme.onSurface,
                                    indicatorColor = MaterialTheme.colorScheme.primary,
                                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            )
                        }
                    }
                },
                snackbarHost = { SnackbarHost(snackbarHostState) },
                containerColor = MaterialTheme.colorScheme.surface
            ) { padding ->
                Box(Modifier.fillMaxSize().padding(padding)) {
                    when (controller.selectedTab) {
                        // Clearing archiveSeekMillis stops a seek position left over from an
                        // earlier event from applying to a camera picked from the list.
                        HomeTab.Cameras -> CamerasScreen(controller) { camera ->
                            controller.archiveSeekMillis = null
                            controller.selectedCamera = camera
                            navController.navigate("camera")
                        }
                        HomeTab.Doors -> DoorsScreen(controller, { intercom ->
                            controller.archiveSeekMillis = null
                            controller.selectedIntercom = intercom
                            navController.navigate("intercom")
                        }) {
                            // Clearing the selected object makes the history route open without an
                            // object filter.
                            controller.portal.selectObject(null)
                            navController.navigate("history")
                        }
                        HomeTab.Profile -> ProfileScreen(
                            controller = controller,
                            onAddresses = { navController.navigate("addresses") },
                            onWidgets = { navController.navigate("widgets") },
                            onCheckout = { serviceIds ->
                                controller.createCheckout(serviceIds) {
                                    // Navigation waits until createCheckout invokes this callback,
                                    // and launchSingleTop stops a second payment entry stacking on
                                    // an existing one.
                                    navController.navigate("payment") { launchSingleTop = true }
                                }
                            },
                            onBilling = { navController.navigate("balance") },
                            onHelp = { navController.navigate("help") },
                            onLegal = { navController.navigate("legal") }
                        )
                    }
                }
            }
        }
        composable("camera") {
            controller.selectedCamera?.let { camera ->
                CameraDetailScreen(controller, camera, {
                    // Resetting fullScreen before popping lets the visibility effect report false,
                    // and the seek is cleared so the next open does not reuse it.
                    fullScreen = false
                    controller.archiveSeekMillis = null
                    navController.popBackStack()
                }, snackbarHostState) { fullScreen = it }
            }
        }
        composable("intercom") {
            controller.selectedIntercom?.let { intercom ->
                IntercomDetailScreen(controller, intercom, {
                    fullScreen = false
                    controller.archiveSeekMillis = null
                    navController.popBackStack()
                }, { controller.openDoor(it) }, snackbarHostState) { fullScreen = it }
            }
        }
        composable("addresses") {
            // The apartment is stored on the controller first because the invite route reads it
            // from there and shows nothing if it is null.
            MyAddressesScreen(controller, { apartment ->
                controller.selectedInviteApartment = apartment
                navController.navigate("invite")
            }, { navController.popBackStack() }, snackbarHostState)
        }
        composable("help") {
            HelpScreen(controller) { navController.popBackStack() }
        }
        composable("widgets") {
            DoorWidgetsScreen(controller) { navController.popBackStack() }
        }
        composable("legal") {
            LegalScreen(controller) { navController.popBackStack() }
        }
        composable("balance") {
            BalanceScreen(controller, { navController.popBackStack() }) { serviceIds ->
                controller.createCheckout(serviceIds) {
                    navController.navigate("payment") { launchSingleTop = true }
                }
            }
        }
        composable("history") {
            HistoryScreen(controller, { navController.popBackStack() }, { eventId ->
                openEvent(controller, navController, eventId)
            })
        }
        composable("event") {
            EventScreen(controller, { navController.popBackStack() }, { event ->
                controller.archiveSeekMillis = event.archiveAt?.let {
                    runCatching { Instant.parse(it).toEpochMilliseconds() }.getOrNull()
                }
                event.cameraId?.let { cameraId ->
                    val camera = controller.cameras.find { it.id == cameraId }
                        ?: CameraDto(cameraId, "Камера", event.address)
                    controller.selectedCamera = camera
                    navController.navigate("camera")
                }
                // An event that carries both ids runs both blocks, leaving the intercom route on
                // top of the camera route.
                event.intercomId?.let { intercomId ->
                    val intercom = controller.intercoms.find { it.id == intercomId }
                        ?: IntercomDto(intercomId, "Домофон", event.address)
                    controller.selectedIntercom = intercom
                    navController.navigate("intercom")
                }
            }) { navController.navigate("balance") }
        }
        composable("invite") {
            controller.selectedInviteApartment?.let { apartment ->
                InviteUserScreen(controller, apartment) { navController.popBackStack() }
            }
        }
        composable("payment") {
            // Close, success and failure are all delegated to the controller; if any of them
            // clears paymentUrl, the payment effect above pops this route.
            controller.paymentUrl?.let { url ->
                PaymentScreen(
                    url = url,
                    onClose = { controller.closePaymentFlow() },
                    onSuccess = { controller.paymentFlowFinished(true) },
                    onFailure = { controller.paymentFlowFinished(false) }
                )
            }
        }
        }
    }
}

/**
 * Asks the portal to open the event and, in its callback, picks a route for it; the callback may
 * run after this function returns.
 */
private fun openEvent(controller: HomeController, navController: NavHostController, eventId: Long) {
    controller.portal.openEvent(eventId) { event ->
        val route = when {
            // Kind checks come before the category check, so a "connection_request" event in the
            // "financial" category goes to "addresses", not "balance".
            event.kind == "support_reply" -> "help"
            event.kind == "connection_request" -> "addresses"
            event.category == "financial" -> "balance"
            else -> "event"
        }
        // A connection request reloads profile, intercoms and cameras so the addresses screen and
        // lists reflect the new connection; billing is not reloaded here.
        if (event.kind == "connection_request") {
            controller.loadProfile()
            controller.loadIntercoms()
            controller.loadCameras()
        }
        // launchSingleTop reuses the destination when the same route is already on top, for
        // example a second support reply while "help" is open.
        navController.navigate(route) { launchSingleTop = true }
    }
}
