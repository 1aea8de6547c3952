package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import ru.telrerex.app.ui.components.TelreRexCard
import ru.telrerex.app.ui.theme.TelreRexDimens

/**
 * The legal documents loaded with the portal. An available document opens its url; one that is not
 * yet published says so and does not open.
 */
@Composable
internal fun LegalScreen(controller: HomeController, onBack: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        PageTitle("Юридическая информация", onBack)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(TelreRexDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(TelreRexDimens.itemSpacing),
        ) {
            items(controller.portal.documents, key = { it.slug }) { document ->
                TelreRexCard(Modifier.fillMaxWidth(), onClick = if (document.available) ({ uriHandler.openUri(document.url) }) else null) {
                    ListItem(
                        headlineContent = { Text(document.title) },
                        supportingContent = if (document.available) null else ComposableSingletonsPortalScreens.unpublishedDocumentLabel,
                        trailingContent = if (document.available) ComposableSingletonsPortalScreens.openDocumentIcon else null,
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
            }
        }
    }
}
