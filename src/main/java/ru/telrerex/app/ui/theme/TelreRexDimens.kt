package ru.telrerex.app.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Named layout dimensions shared across the app's screens.
 */
object TelreRexDimens {
    val screenPadding = 16.dp
    val equipmentItemSpacing = 8.dp
    val contentMaxWidth = 460.dp
    /**
     * Twice contentMaxWidth (2 × 460 = 920).
     */
    val wideContentMaxWidth = 920.dp
    /**
     * Corner radii rank cardCorner 20 > controlCorner 18 > compactCorner 13.
     */
    val controlCorner = 18.dp
    val cardCorner = 20.dp
    val compactCorner = 13.dp
    val fieldHeight = 64.dp
    val buttonHeight = 58.dp
    val sectionSpacing = 28.dp
    val itemSpacing = 12.dp
}
