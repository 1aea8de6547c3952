/*
 * Renders the intercom tab as a two-column lazy grid, with every piece of state read from
 * HomeController on each recomposition. A full-width header row holds a history button whose badge
 * shows while the portal has unread events. Below it the grid shows a loading card, an empty card,
 * or, for each house, a full-width section header followed by one preview card per intercom. Card
 * actions call back into the controller to open a door or start a test call, or hand the intercom
 * to onIntercomClick. Per-card progress flags come from the controller's sets of intercom ids.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.telrerex.app.core.AppConfig
import ru.telrerex.app.ui.components.TelreRexPageHeader
import ru.telrerex.app.ui.theme.TelreRexDimens

@Composable
fun DoorsScreen(
    controller: HomeController,
    onIntercomClick: (IntercomDto) -> Unit,
    onHistory: () -> Unit = {},
) {
    // Houses without intercoms are dropped, so the empty card also shows when houses exist but
    // none of them has an intercom.
    val houses = controller.houses.filter { it.intercoms.isNotEmpty() }

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(TelreRexDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(TelreRexDimens.equipmentItemSpacing),
        horizontalArrangement = Arrangement.spacedBy(TelreRexDimens.equipmentItemSpacing)
    ) {
        // A span of maxLineSpan stretches the row across both columns, and the same span is used
        // for the loading card, the empty card and each section header.
        item(span = { GridItemSpan(maxLineSpan) }) {
            TelreRexPageHeader(
                title = "Домофоны",
                modifier = Modifier.padding(bottom = 12.dp)
            ) {
                IconButton(onClick = onHistory) {
                    BadgedBox(badge = {
                        if (controller.portal.events.unread > 0) Badge()
                    }) {
                        Icon(Icons.Rounded.History, contentDescription = "История событий")
                    }
                }
            }
        }

        // Loading is checked before emptiness, so a list that has not been filled yet shows the
        // loading card rather than the empty card.
        if (controller.isIntercomsLoading) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                LoadingCard(text = "Загрузка доступных объектов…")
            }
        } else if (houses.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                EmptyCard(text = "Нет доступных объектов")
            }
        } else {
            // Lazy keys must be unique across the whole grid, covering both the house keys and the
            // "intercom-" keys; a duplicate makes the grid throw.
            houses.forEach { equipment ->
                item(
                    key = equipment.key,
                    span = { GridItemSpan(maxLineSpan) }
                ) {
                    HouseSectionHeader(equipment = equipment)
                }

                // trimEnd('/') keeps a base URL ending in "/" from producing a doubled slash, so
                // intercom 5 always yields ".../intercoms/5/snapshot". onCallClick is a lambda
                // only when the user is a test account; for other accounts, or when user is null,
                // it is null.
                items(
                    items = equipment.intercoms,
                    key = { intercom -> "intercom-${intercom.id}" }
                ) { intercom ->
                    AccessPreviewCard(
                        title = intercom.entrance,
                        statusText = "",
                        snapshotUrl = "${AppConfig.SNAPSHOT_BASE_URL.trimEnd('/')}/intercoms/${intercom.id}/snapshot",
                        snapshotKey = "snapshot_intercom_${intercom.id}",
                        snapshotRepository = controller.snapshotRepository,
                        contentDescription = "Домофон ${intercom.entrance}",
                        isOpening = intercom.id in controller.openingIntercomIds,
                        onCallClick = if (controller.user?.isTestAccount == true) {
                            { controller.startTestCall(intercom.id) }
                        } else null,
                        isTestCalling = intercom.id in controller.testCallingIntercomIds,
                        onClick = { onIntercomClick(intercom) },
                        onOpenDoor = { controller.openDoor(intercom.id) },
                        hasServiceAccess = intercom.hasServiceAccess,
                    )
                }
            }
        }
    }
}
