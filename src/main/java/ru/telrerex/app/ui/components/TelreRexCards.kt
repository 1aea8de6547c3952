/*
 * Builds the app's shared card surfaces on Material 3 Card: a padded base card, an empty-state
 * message and a door card, plus a centred loading spinner. The base card and the door card use the
 * same corner radius from TelreRexDimens and the theme's surface colour. The empty state is built
 * on the base card, so any change to TelreRexCard also changes it. None of these composables hold
 * state; clicks go straight back to the caller.
 */
package ru.telrerex.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import ru.telrerex.app.ui.theme.TelreRexDimens

/** A surface card with the app's corner and padding; clickable when [onClick] is given. */
@Composable
fun TelreRexCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(TelreRexDimens.cardCorner)
    val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    // Wraps the caller's content in a padded Column so both card branches lay it out the same way,
    // and the content lambda receives that Column's ColumnScope.
    val padded: @Composable ColumnScope.() -> Unit = { Column(Modifier.padding(TelreRexDimens.screenPadding), content = content) }
    // Material 3 Card has separate clickable and plain overloads. Choosing by onClick means a card
    // without a handler gets no click ripple and no clickable semantics.
    if (onClick != null) {
        Card(onClick = onClick, modifier = modifier, shape = shape, colors = colors, content = padded)
    } else {
        Card(modifier = modifier, shape = shape, colors = colors, content = padded)
    }
}

/** A card that says there is nothing to show. */
@Composable
fun TelreRexEmptyState(title: String, modifier: Modifier = Modifier) {
    TelreRexCard(modifier) {
        // fillMaxSize lets the text centre within whatever space the caller's modifier gives the
        // card, rather than sitting at its top left.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** A spinner centred in the given space. */
@Composable
fun TelreRexLoadingState(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * A door to pick or open: its thumbnail (when [thumbnailUrl] is given), title and subtitle.
 * [muted] dims it; [compact] draws it smaller.
 */
@Composable
fun TelreRexDoorCard(
    title: String,
    subtitle: String,
    doorId: Long,
    thumbnailUrl: String?,
    muted: Boolean,
    enabled: Boolean,
    compact: Boolean,
    onClick: () -> Unit,
) {
    // muted only sets the alpha to 0.5, and clickability depends only on enabled. So a muted but
    // enabled card still reacts to taps.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().alpha(if (muted) 0.5f else 1f),
        enabled = enabled,
        shape = RoundedCornerShape(TelreRexDimens.cardCorner),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(Modifier.padding(TelreRexDimens.screenPadding), verticalAlignment = Alignment.CenterVertically) {
            // Without a thumbnail, both the image and its spacer are skipped, so the text starts
            // right at the card's padding.
            if (thumbnailUrl != null) {
                // The memory cache key comes from doorId, so door 7 is always cached as
                // door_thumbnail_7. Every card for that door shares one cached bitmap, even when
                // the thumbnail URL it is given differs. The size is 48 dp in compact mode and 96
                // dp otherwise, cropped to a square.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(thumbnailUrl)
                        .memoryCacheKey("door_thumbnail_$doorId")
                        .build(),
                    contentDescription = title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(if (compact) 48.dp else 96.dp)
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(TelreRexDimens.compactCorner)),
                )
                Spacer(Modifier.width(TelreRexDimens.itemSpacing))
            }
            // weight(1f) gives the title and subtitle column whatever width is left after the
            // optional thumbnail and spacer.
            Column(Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
                )
                // The subtitle keeps the same body style in both sizes; only the title's style
                // changes with compact.
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
