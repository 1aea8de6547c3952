/*
 * Lets the user choose which door a home-screen widget opens when the launcher asks to configure
 * it. The activity first marks its result as cancelled and checks that AndroidDoorWidgets
 * recognises the widget id. It then shows either a prompt to open the main app, when no doors are
 * known, or the door list. Picking a door binds it to the widget through AndroidDoorWidgets.state,
 * redraws the widget and returns RESULT_OK with the id. DoorWidgetDoorList draws the cards and
 * reports the tapped door back through a callback.
 */
package ru.telrerex.app.features.home.widgets

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.telrerex.app.MainActivity
import ru.telrerex.app.features.home.AndroidDoorWidgets
import ru.telrerex.app.features.home.DoorWidgetDoor
import ru.telrerex.app.ui.components.TelreRexDoorCard
import ru.telrerex.app.ui.components.TelreRexPrimaryButton
import ru.telrerex.app.ui.components.TelreRexTopBar
import ru.telrerex.app.ui.theme.IntercomTheme

class DoorWidgetConfigurationActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Stays cancelled unless a door gets bound to the widget
        setResult(RESULT_CANCELED)
        // Runs before owns and state are used below, so both see whatever setup it performs.
        AndroidDoorWidgets.initialize(this)
        // A launch without the extra yields INVALID_APPWIDGET_ID, and that value then goes through
        // the same owns check.
        val widgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        // Finishing here keeps the RESULT_CANCELED set above and sets no content, so the host gets
        // no configured widget.
        if (!AndroidDoorWidgets.owns(this, widgetId)) {
            finish()
            return
        }
        setContent {
            IntercomTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    Column(
                        modifier = Modifier
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        TelreRexTopBar(
                            title = "Виджет двери",
                            onBack = ::finish,
                            subtitle = "Выберите дверь для быстрого открытия",
                        )
                        // Read while composing, so the choice between the prompt and the list
                        // follows the state at that moment.
                        val doors = AndroidDoorWidgets.state.doors
                        if (doors.isEmpty()) {
                            Text(
                                text = "Войдите в приложение и подключите услугу домофона.",
                                modifier = Modifier.padding(vertical = 24.dp),
                            )
                            // Opening the main app also closes this screen with the result still
                            // cancelled.
                            TelreRexPrimaryButton(
                                text = "Открыть приложение",
                                onClick = {
                                    startActivity(Intent(this@DoorWidgetConfigurationActivity, MainActivity::class.java))
                                    finish()
                                },
                            )
                        } else {
                            // If bind returns false, the screen stays open with the result
                            // cancelled, so the user can pick another door or go back.
                            DoorWidgetDoorList(doors) { door ->
                                if (AndroidDoorWidgets.state.bind(widgetId, door)) {
                                    // The widget is drawn with its new door before the host
                                    // receives the OK result.
                                    AndroidDoorWidgets.render(this@DoorWidgetConfigurationActivity, widgetId)
                                    // Under the app-widget configuration contract, the OK result
                                    // must carry the same widget id that came in.
                                    setResult(
                                        RESULT_OK,
                                        Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
                                    )
                                    finish()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The doors a widget can open, one card each; a tap hands the door to [onPick]. */
@Composable
internal fun DoorWidgetDoorList(doors: List<DoorWidgetDoor>, onPick: (DoorWidgetDoor) -> Unit) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // widgetKey must be unique within the list, because Compose rejects duplicate item keys.
        items(doors, key = { it.widgetKey }) { door ->
            TelreRexDoorCard(
                title = door.name,
                subtitle = door.address,
                doorId = door.id,
                thumbnailUrl = null,
                muted = false,
                enabled = true,
                compact = false,
                onClick = { onPick(door) },
            )
        }
    }
}
