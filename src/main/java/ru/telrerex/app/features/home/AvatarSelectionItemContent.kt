/*
 * Draws one avatar choice in a lazy grid. The index picks a key from items, and
 * AvatarResources.getAvatar turns that key into a drawable. The cell is a 64 dp clickable circle
 * that passes its key to onAvatarSelected. The key equal to currentAvatar gets a tinted overlay
 * with a check mark. Selection state is held by the caller: this cell only reads currentAvatar and
 * reports clicks.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import ru.telrerex.app.utils.AvatarResources

// Grid cell for one avatar key; keys without a drawable render nothing.
internal class AvatarSelectionItemContent(
    private val items: List<String>,
    private val currentAvatar: String,
    private val onAvatarSelected: (String) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
                    // items[index] throws if the index is outside the list, so the grid's item
                    // count must match items.size.
                    val item = items[index]
                    val avatarResource = AvatarResources.getAvatar(item)
                    if (avatarResource != null) {
                        // Keys are compared by string equality, so if the same key appears twice
                        // in items, both cells show as selected.
                        val isSelected = item == currentAvatar
                        // The lambda is remembered per callback and key, so recomposition reuses
                        // the same onClick unless one of them changes.
                        val onClick = remember(onAvatarSelected, item) { { onAvatarSelected(item) } }
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                                .clickable(onClick = onClick),
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(
                                painter = painterResource(avatarResource),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                            )
                            // The overlay fills the clipped circle with the primary color at 0.68
                            // alpha, so the avatar stays faintly visible under the white check.
                            if (isSelected) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.68f)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        Icons.Rounded.Check,
                                        contentDescription = "Выбран",
                                        tint = Color.White,
                                        modifier = Modifier.size(28.dp),
                                    )
                                }
                            }
                        }
                    }
    }
}
