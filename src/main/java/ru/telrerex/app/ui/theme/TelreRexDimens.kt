package ru.telrerex.app.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Named layout dimensions shared across the app's screens.
 */
object TelreRexDimens {
    val ScreenPadding = 16.dp
    val EquipmentItemSpacing = 8.dp
    val ContentMaxWidth = 460.dp
    /**
     * Twice ContentMaxWidth (2 × 460 = 920).
     */
    val WideContentMaxWidth = 920.dp
    /**
     * Corner radii rank CardCorner 20 > ControlCorner 18 > CompactCorner 13.
     */
    val ControlCorner = 18.dp
    val CardCorner = 20.dp
    val CompactCorner = 13.dp
    val FieldHeight = 64.dp
    val ButtonHeight = 58.dp
    val SectionSpacing = 28.dp
    val ItemSpacing = 12.dp
}
