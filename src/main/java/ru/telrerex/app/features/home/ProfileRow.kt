/*
 * Draws a tappable menu row by placing an icon, title and chevron side by side inside
 * TelreRexCard. The card supplies the shape, padding and click handling, and the row itself keeps
 * no state.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ru.telrerex.app.ui.components.TelreRexCard

/** One row of the profile's menu: an icon, the title and a chevron; the whole card is clickable. */
@Composable
internal fun ProfileRow(title: String, icon: ImageVector, onClick: () -> Unit) {
    TelreRexCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Both icons have a null content description, so accessibility services read only the
            // title text.
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(14.dp))
            // A weight of 1f gives the title all the width the two icons and the 14 dp spacer
            // leave, which keeps the chevron at the right edge for short and long titles alike.
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
