package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.telrerex.app.ui.components.TelreRexErrorMessage
import ru.telrerex.app.ui.theme.TelreRexDimens

/**
 * The support chat. Opening it (and the refresh button) runs portal.refreshSupport, which loads the
 * new messages, marks the staff replies read and clears their notifications. A sent message is
 * added to the list by the portal; the field is emptied once it is stored.
 */
@Composable
internal fun HelpScreen(controller: HomeController, onBack: () -> Unit) {
    val portal = controller.portal
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    LaunchedEffect(portal) { portal.refreshSupport() }
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { PageTitle("Помощь", onBack) }
            IconButton(onClick = { scope.launch { portal.refreshSupport() } }, content = ComposableSingletonsPortalScreens.refreshIcon)
        }
        TelreRexErrorMessage(portal.error)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(TelreRexDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(portal.messages, key = { it.id }) { message ->
                // Staff replies sit on the left, the user's own messages on the right.
                Box(Modifier.fillMaxWidth(), contentAlignment = if (message.fromStaff) Alignment.CenterStart else Alignment.CenterEnd) {
                    Surface(
                        shape = RoundedCornerShape(TelreRexDimens.compactCorner),
                        color = if (message.fromStaff) MaterialTheme.colorScheme.surfaceContainerHigh else MaterialTheme.colorScheme.primaryContainer,
                        modifier = Modifier.widthIn(max = 300.dp),
                    ) { Text(message.text, Modifier.padding(12.dp)) }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(TelreRexDimens.screenPadding), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.weight(1f),
                enabled = !portal.sending,
                placeholder = ComposableSingletonsPortalScreens.messagePlaceholder,
            )
            IconButton(
                onClick = { portal.sendMessage(text) { text = "" } },
                enabled = !portal.sending && text.isNotBlank(),
                content = ComposableSingletonsPortalScreens.sendIcon,
            )
        }
    }
}
