package ru.telrerex.app.features.home

import androidx.compose.runtime.Composable
import ru.telrerex.app.ui.components.TelreRexTopBar

/** The title row of a page opened from the home screen, with its back button. */
@Composable
internal fun PageTitle(title: String, onBack: () -> Unit) {
    TelreRexTopBar(title = title, onBack = onBack)
}
