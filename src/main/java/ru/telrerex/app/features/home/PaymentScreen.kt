/*
 * Shows a payment screen: a top bar and divider above a PaymentWebView that gets the url and fills
 * the rest of the screen. Back, success and failure callbacks all pass through one
 * PaymentCompletion, so only the first of onClose, onSuccess or onFailure to fire runs.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ru.telrerex.app.ui.components.TelreRexTopBar

@Composable
fun PaymentScreen(url: String, onClose: () -> Unit, onSuccess: () -> Unit, onFailure: () -> Unit) {
    // Keyed on url: recompositions reuse the same guard, while a new url gets a fresh one that can
    // fire again.
    val completion = remember(url) { PaymentCompletion() }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TelreRexTopBar(
                title = "Оплата услуг",
                onBack = { completion.once(onClose) },
                titleStyle = MaterialTheme.typography.titleMedium,
                contentDescription = "Назад к услугам",
                badgeText = "Robokassa",
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // weight(1f) gives the web view the height left below the bar and divider.
            PaymentWebView(url, { completion.once(onSuccess) }, { completion.once(onFailure) }, Modifier.fillMaxWidth().weight(1f))
        }
    }
}
