package ru.telrerex.app.features.home

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Badge
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import ru.telrerex.app.ui.components.TelreRexCard
import ru.telrerex.app.ui.components.TelreRexEmptyState
import ru.telrerex.app.ui.components.TelreRexErrorMessage
import ru.telrerex.app.ui.components.TelreRexLoadingState
import ru.telrerex.app.ui.theme.TelreRexDimens

/**
 * The event history: all objects or one of them, newest first, with older pages loaded on demand.
 * Opening an event hands its id to [onOpenEvent].
 */
@Composable
internal fun HistoryScreen(controller: HomeController, onBack: () -> Unit, onOpenEvent: (Long) -> Unit) {
    val portal = controller.portal
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { PageTitle("История событий", onBack) }
            IconButton(onClick = { portal.loadEvents() }, content = ComposableSingletonsPortalScreens.refreshIcon)
        }
        if (portal.objects.size > 1) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = TelreRexDimens.screenPadding),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilterChip(selected = portal.selectedObjectId == null, onClick = { portal.selectObject(null) }, label = { Text("Все адреса") })
                portal.objects.forEach { item ->
                    FilterChip(
                        selected = portal.selectedObjectId == item.id,
                        onClick = { portal.selectObject(item.id) },
                        label = { Text(item.name.ifBlank { item.address }) },
                    )
                }
            }
        }
        TelreRexErrorMessage(portal.error)
        val items = portal.events.items
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(TelreRexDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(TelreRexDimens.itemSpacing),
        ) {
            if (items.isEmpty()) {
                item {
                    if (portal.historyLoading) TelreRexLoadingState(Modifier.fillMaxWidth().height(160.dp))
                    else TelreRexEmptyState("Событий пока нет", Modifier.fillMaxWidth().height(160.dp))
                }
            }
            items(items, key = { it.id }) { event ->
                TelreRexCard(Modifier.fillMaxWidth(), onClick = { onOpenEvent(event.id) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            event.title,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = if (event.viewed) FontWeight.Normal else FontWeight.SemiBold,
                        )
                        if (!event.viewed) Badge(content = ComposableSingletonsPortalScreens.unviewedEventBadge)
                    }
                    if (event.detail.isNotBlank()) Text(event.detail, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        listOf(event.address, eventTime(event.createdAt)).filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (items.isNotEmpty()) {
                item {
                    if (portal.historyLoading) TelreRexLoadingState(Modifier.fillMaxWidth())
                    else OutlinedButton(
                        onClick = { portal.loadEvents(older = true) },
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletonsPortalScreens.loadOlderButtonLabel,
                    )
                }
            }
        }
    }
}

/** An event's ISO time in the device's zone, "dd.MM.yyyy HH:mm"; the raw text when it can't be read. */
internal fun eventTime(createdAt: String): String = runCatching {
    val dateTime = Instant.parse(createdAt).toLocalDateTime(TimeZone.currentSystemDefault())
    "%02d.%02d.%04d %02d:%02d".format(dateTime.day, dateTime.month.ordinal + 1, dateTime.year, dateTime.hour, dateTime.minute)
}.getOrDefault(createdAt)
