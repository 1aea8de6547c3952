/*
 * Lists the doors offered for home-screen widgets, taken from AndroidDoorWidgets.state. Tapping a
 * door calls requestDoorWidget. When that returns false, a card with manual steps for adding the
 * widget appears above the list. A spinner shows only while intercoms load and no doors are known
 * yet.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.telrerex.app.features.home.widgets.DoorWidgetDoorList
import ru.telrerex.app.ui.components.TelreRexCard
import ru.telrerex.app.ui.components.TelreRexEmptyState
import ru.telrerex.app.ui.components.TelreRexLoadingState
import ru.telrerex.app.ui.components.TelreRexTopBar
import ru.telrerex.app.ui.theme.TelreRexDimens

/**
 * The doors that can become home-screen widgets (those HomeScreen published). Tapping one asks the
 * launcher to pin a widget for it; a launcher that can't pin gets instructions instead.
 */
@Composable
fun DoorWidgetsScreen(controller: HomeController, onBack: () -> Unit) {
    // Set once a pin request fails, and never cleared while the screen stays composed, so the
    // instructions remain visible.
    var manual by remember { mutableStateOf(false) }
    // The doors are read from the widget state, not from the controller, so the list shows the
    // doors last handed to the widgets.
    val doors = AndroidDoorWidgets.state.doors
    Column(
        modifier = Modifier.fillMaxSize().padding(TelreRexDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TelreRexTopBar(
            title = "Виджеты открытия двери",
            onBack = onBack,
            subtitle = "Выберите дверь, чтобы добавить её виджет на главный экран",
        )
        if (manual) {
            TelreRexCard {
                Text(
                    text = "Лаунчер не умеет добавлять виджеты из приложения. Коснитесь и удерживайте " +
                        "свободное место на главном экране, выберите «Виджеты», найдите «Перископ GO» " +
                        "и перетащите виджет двери на экран, затем выберите дверь.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        when {
            // The spinner replaces the list only when there are no doors yet; known doors stay on
            // screen while intercoms reload.
            controller.isIntercomsLoading && doors.isEmpty() -> TelreRexLoadingState(Modifier.fillMaxSize())
            // This empty state shows once loading has finished, or when the list is still empty
            // and no load is running.
            doors.isEmpty() -> TelreRexEmptyState("Нет дверей с подключённой услугой домофона")
            else -> DoorWidgetDoorList(doors) { door -> if (!requestDoorWidget(door)) manual = true }
        }
    }
}
