/*
 * A billing screen with two tabs over a HomeController: charges and payments. It asks the
 * controller to load billing once per controller instance. The charges tab hands everything to
 * BillingCard, which gets onCheckout. The payments tab reads controller.billing?.payments and
 * shows one card per payment.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.telrerex.app.ui.components.TelreRexCard
import ru.telrerex.app.ui.components.TelreRexEmptyState
import ru.telrerex.app.ui.theme.TelreRexDimens

/**
 * Billing in full: the charges tab lists the unpaid invoices service by service with their pay
 * buttons (BillingCard without details), the payments tab lists the payments made.
 */
@Composable
internal fun BalanceScreen(controller: HomeController, onBack: () -> Unit, onCheckout: (List<Long>?) -> Unit) {
    // Index 0 is charges and 1 is payments. The index is plainly remembered, so it goes back to
    // charges whenever the screen leaves the composition.
    var tab by remember { mutableIntStateOf(0) }
    // Keyed on the controller, so switching tabs doesn't reload. Only a different controller
    // instance triggers a new load.
    LaunchedEffect(controller) { controller.loadBilling() }
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        PageTitle("Оплата услуг", onBack)
        PrimaryTabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = ComposableSingletonsPortalScreens.chargesTabLabel)
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = ComposableSingletonsPortalScreens.paymentsTabLabel)
        }
        // weight(1f) gives the list the height left below the title and tabs.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(TelreRexDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(TelreRexDimens.itemSpacing),
        ) {
            // The whole charges tab is a single item holding BillingCard.
            if (tab == 0) item { BillingCard(controller, onCheckout) }
            else {
                // Before billing loads, or if it stays null, the list is empty. So the empty state
                // also shows while loading.
                val payments = controller.billing?.payments.orEmpty()
                if (payments.isEmpty()) item { TelreRexEmptyState("Платежей пока нет", Modifier.fillMaxWidth().height(160.dp)) }
                // Payments are keyed by id, so cards keep their identity when the list refreshes.
                items(payments, key = { it.id }) { payment ->
                    TelreRexCard(Modifier.fillMaxWidth()) {
                        Text(billingMoney(payment.amount), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                        // billingDate gets only the first ten characters of createdAt, and a
                        // shorter string passes whole. Only the exact status "PAID" reads as paid;
                        // every other value shows as in processing.
                        Text(
                            "${billingDate(payment.createdAt.take(10))} · ${if (payment.status == "PAID") "Оплачено" else "В обработке"}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Each address the payment covers gets its own line.
                        payment.addresses.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    }
                }
            }
        }
    }
}
