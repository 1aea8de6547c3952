/*
 * Provides the text headings and the top bar used across screens, each a thin wrapper that fixes a
 * typography style from MaterialTheme. TelreRexPageHeader builds on TelreRexPageTitle and gives
 * the title all leftover width, so the caller's actions sit at the row's end. TelreRexTopBar lays
 * out a back button, a title column and an optional badge in one row. Its onBack and enabled flag
 * go straight to the icon button.
 */
package ru.telrerex.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.telrerex.app.ui.theme.TelreRexDimens

/** The app's name as a word mark. */
@Composable
fun TelreRexBrandMark() {
    // The word mark's text is fixed here and drawn bold in the primary color; callers pass no
    // title.
    Text(
        text = "Перископ GO",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** The title of a step of a full-screen flow (login). */
@Composable
fun TelreRexScreenTitle(title: String) {
    Text(text = title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
}

/** The title of a main tab's page. */
@Composable
fun TelreRexPageTitle(title: String, modifier: Modifier = Modifier) {
    Text(text = title, modifier = modifier, style = MaterialTheme.typography.headlineLarge)
}

/** A page title with [actions] at its end. */
@Composable
fun TelreRexPageHeader(title: String, modifier: Modifier = Modifier, actions: @Composable RowScope.() -> Unit = {}) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title every bit of width the actions do not use, so a long title
        // wraps instead of pushing the actions off the row.
        TelreRexPageTitle(title, Modifier.weight(1f))
        // The actions run in RowScope, so callers may also use weight or align on their own items.
        actions()
    }
}

/** The heading of a section within a page. */
@Composable
fun TelreRexSectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(text = title, modifier = modifier, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

/** A back button, a title with an optional subtitle, and an optional badge at the end. */
@Composable
fun TelreRexTopBar(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
    subtitleStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    enabled: Boolean = true,
    contentDescription: String = "Назад",
    badgeText: String? = null,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // With enabled false the back icon is drawn disabled and onBack is not called.
        IconButton(onClick = onBack, enabled = enabled) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = contentDescription)
        }
        Spacer(Modifier.width(4.dp))
        // The text column is weighted, so a present badge keeps its natural width at the row end
        // and long titles wrap inside the column.
        Column(Modifier.weight(1f)) {
            Text(text = title, style = titleStyle)
            // A null subtitle adds no second line, which leaves only the title in the column.
            if (subtitle != null) {
                Text(text = subtitle, style = subtitleStyle, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // A null badgeText draws no badge surface, but an empty string still draws an empty padded
        // chip.
        if (badgeText != null) {
            Surface(
                shape = RoundedCornerShape(TelreRexDimens.compactCorner),
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                Text(
                    text = badgeText,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
