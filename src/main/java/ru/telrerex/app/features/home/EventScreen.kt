/*
 * Shows the portal's selectedEvent on one scrolling page. While it is null, the page shows the
 * portal error, or a spinner when there is no error. Once the event is there, the video and
 * payment buttons depend on its camera or intercom ids and its category, and they hand control
 * back through onOpenVideo and onOpenBalance.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import ru.telrerex.app.ui.components.TelreRexErrorMessage
import ru.telrerex.app.ui.components.TelreRexLoadingState
import ru.telrerex.app.ui.components.TelreRexPrimaryButton
import ru.telrerex.app.ui.theme.TelreRexDimens

/**
 * One event (portal.selectedEvent, loaded by openEvent): its text, time, address and photo; the
 * video of its camera or intercom, or the balance for a financial event.
 */
@Composable
internal fun EventScreen(
    controller: HomeController,
    onBack: () -> Unit,
    onOpenVideo: (EventDto) -> Unit,
    onOpenBalance: () -> Unit,
) {
    val event = controller.portal.selectedEvent
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        // While no event is selected, the title is empty and the back button still works.
        PageTitle(event?.title ?: "", onBack)
        // Without an event, an error replaces the spinner, and return@Column skips the details.
        if (event == null) {
            TelreRexErrorMessage(controller.portal.error)
            if (controller.portal.error == null) TelreRexLoadingState(Modifier.fillMaxSize())
            return@Column
        }
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(TelreRexDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(TelreRexDimens.itemSpacing),
        ) {
            // A blank detail is left out, not shown as an empty line.
            if (event.detail.isNotBlank()) Text(event.detail, style = MaterialTheme.typography.bodyLarge)
            // Blank parts are filtered out before joining, so a missing address or time leaves no
            // stray separator.
            Text(
                listOf(event.address, eventTime(event.createdAt)).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The photo appears only when a URL is present. It is cropped to 16:9 with rounded
            // corners.
            event.photoUrl?.let { url ->
                AsyncImage(
                    model = url,
                    contentDescription = event.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(TelreRexDimens.cardCorner)),
                )
            }
            // Either a camera id or an intercom id is enough. The whole event goes to onOpenVideo,
            // which decides which one to play.
            if (event.cameraId != null || event.intercomId != null) {
                TelreRexPrimaryButton(text = "Смотреть видео", onClick = { onOpenVideo(event) }, modifier = Modifier.fillMaxWidth())
            }
            // The payment button appears only for the exact category "financial".
            if (event.category == "financial") {
                TelreRexPrimaryButton(text = "Перейти к оплате", onClick = onOpenBalance, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
