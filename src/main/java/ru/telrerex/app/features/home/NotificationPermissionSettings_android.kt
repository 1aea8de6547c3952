/*
 * Tracks whether the app may post notifications, record audio and show full-screen intents, and
 * renders a card that reports the missing ones and offers ways to grant them.
 * rememberNotificationPermissionState reads the three flags from platform services and caches each
 * one under a shared counter. A lifecycle observer increments that counter on every resume, and so
 * does the returned refresh lambda. NotificationPermissionSettings takes that state and shows one
 * status line per missing permission. It then sends the user either to a runtime permission
 * request, whose result calls refresh, or to system settings screens.
 */
package ru.telrerex.app.features.home

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ru.telrerex.app.ui.components.TelreRexCard

@Composable
fun rememberNotificationPermissionState(): NotificationPermissionState {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val notificationManager = context.getSystemService(NotificationManager::class.java)
    // Bumped on every resume so the permission flags below are re-read.
    var refreshCount by remember { mutableIntStateOf(0) }
    // Keyed on the lifecycle, so a new lifecycle owner gets a fresh observer, and onDispose
    // removes it so it does not outlive the composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshCount += 1
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
    // Each flag is recomputed only when refreshCount changes. For example, coming back from a
    // settings screen fires ON_RESUME, the counter goes from 0 to 1, and all three flags are read
    // again.
    val notificationsEnabled = remember(refreshCount) {
        notificationManager.areNotificationsEnabled()
    }
    val microphoneEnabled = remember(refreshCount) {
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }
    // Below API 34 no runtime check exists, so the flag is treated as granted. This also hides the
    // related status line and button.
    val fullScreenCallsEnabled = remember(refreshCount) {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            notificationManager.canUseFullScreenIntent()
    }
    return NotificationPermissionState(
        notificationsEnabled = notificationsEnabled,
        microphoneEnabled = microphoneEnabled,
        fullScreenCallsEnabled = fullScreenCallsEnabled,
        refresh = { refreshCount += 1 },
    )
}

@Composable
fun NotificationPermissionSettings(state: NotificationPermissionState) {
    val context = LocalContext.current
    val notificationsEnabled = state.notificationsEnabled
    val microphoneEnabled = state.microphoneEnabled
    val fullScreenCallsEnabled = state.fullScreenCallsEnabled
    // The result map is ignored and the callback only triggers refresh, because the flags are
    // re-read from the system rather than taken from the result.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        state.refresh()
    }

    TelreRexCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Разрешения телефона",
                style = MaterialTheme.typography.titleMedium,
            )
            if (!notificationsEnabled) {
                Text("Уведомления выключены")
            }
            if (!microphoneEnabled) {
                Text("Нет доступа к микрофону")
            }
            if (!fullScreenCallsEnabled) {
                Text("Вызов на заблокированном экране не разрешён")
            }
            // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions,
            // disabled notifications alone do not show this button, and the app settings button
            // below is the only route.
            if (!microphoneEnabled || (!notificationsEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
                TextButton(
                    onClick = {
                        val permissions = buildList {
                            if (!microphoneEnabled) add(Manifest.permission.RECORD_AUDIO)
                            // On API 33 with both permissions missing, the array is [RECORD_AUDIO,
                            // POST_NOTIFICATIONS]. The enclosing condition guarantees at least one
                            // entry, so the array is never empty.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                !notificationsEnabled
                            ) {
                                add(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        }.toTypedArray()
                        permissionLauncher.launch(permissions)
                    },
                    content = ComposableSingletonsNotificationPermissionSettings.requestPermissionsButtonLabel,
                )
            }
            // Always shown. It opens the app details page through a package: URI, which also
            // covers cases the dialog cannot grant, such as notifications below API 33.
            TextButton(
                onClick = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                },
                content = ComposableSingletonsNotificationPermissionSettings.appSettingsButtonLabel,
            )
            // The flag can only be false on API 34 and later. The explicit check keeps this
            // settings action, which exists from API 34, behind a version guard.
            if (!fullScreenCallsEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                TextButton(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                Uri.parse("package:${context.packageName}"),
                            ),
                        )
                    },
                    content = ComposableSingletonsNotificationPermissionSettings.fullScreenCallsButtonLabel,
                )
            }
        }
    }
}
