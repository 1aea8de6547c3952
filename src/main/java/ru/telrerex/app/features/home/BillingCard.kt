/*
 * Renders a home-screen billing card from HomeController state. Until billing data first arrives
 * it shows a spinner; after that it shows either an all-paid notice or the unpaid invoices with
 * checkout buttons. BillingCard takes invoices with status "PENDING" from controller.billing and
 * reports payment requests through onCheckout: null means pay everything, and a one-element list
 * means pay one service. When onDetails is given, the card shows only the summary; without it,
 * unpaid invoices are grouped by apartment and each one is drawn by InvoiceServices. billingMoney
 * and billingDate format the string amounts and ISO dates that the DTOs carry.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.DoorFront
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate
import ru.telrerex.app.ui.components.TelreRexCard
import ru.telrerex.app.ui.components.TelreRexErrorMessage

@Composable
fun BillingCard(
    controller: HomeController,
    onCheckout: (List<Long>?) -> Unit,
    onDetails: (() -> Unit)? = null,
) {
    val billing = controller.billing
    // A null billing gives an empty invoice list, so the filter below needs no null check.
    val invoices = billing?.invoices.orEmpty()
    // Only invoices whose status is exactly "PENDING" count as unpaid. Invoices with any other
    // status never appear on the card, and they do not stop the all-paid notice from showing.
    val unpaid = invoices.filter { it.status == "PENDING" }

    TelreRexCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = onDetails,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.ReceiptLong,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    "Оплата услуг",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                // The chevron appears only when the card has a details action, which is the same
                // condition that hides the per-apartment breakdown further down.
                if (onDetails != null) {
                    Icon(
                        Icons.Rounded.ChevronRight,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // The error is drawn before the state branches and apart from them, so it can appear
            // beside the spinner, beside earlier billing data, or on its own.
            TelreRexErrorMessage(controller.billingError)

            when {
                // The spinner shows only while loading before any data exists. A reload that
                // happens while billing is already present keeps showing the old data. When
                // billing is null and nothing is loading, neither branch matches, so only the
                // header and the error remain.
                controller.isBillingLoading && billing == null -> {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                }

                billing != null -> {
                    // The all-paid message depends only on there being no PENDING invoices, not on
                    // the invoice list being empty.
                    if (unpaid.isEmpty()) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Icon(
                                Icons.Rounded.CheckCircle,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                            )
                            Column {
                                Text("Всё оплачено", style = MaterialTheme.typography.titleMedium)
                                Text(
                                    "Новых счетов пока нет",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    } else {
                        Column(
                            Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The billing-level canPay chooses between the total with a pay-all
                            // button and a plain heading over the service list.
                            val canPayAll = billing.canPay
                            if (canPayAll) {
                                val total = billingMoney(billing.totalDue)
                                Text(
                                    "К оплате",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                Text(
                                    total,
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.headlineLarge,
                                )
                                Text(
                                    "Все квартиры и услуги одним платежом",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // A checkout creation of any kind disables this button, including
                                // one started for a single service.
                                Button(
                                    onClick = { onCheckout(null) },
                                    enabled = !controller.isCheckoutCreating,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 4.dp),
                                ) {
                                    // The spinner replaces the label only for the pay-all request,
                                    // which is marked by a null checkoutServiceIds. While a
                                    // single-service checkout is being created, this button is
                                    // disabled but keeps its text.
                                    if (controller.isCheckoutCreating &&
                                        controller.checkoutServiceIds == null
                                    ) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(18.dp),
                                            strokeWidth = 2.dp,
                                        )
                                    } else {
                                        Text("Оплатить всё")
                                    }
                                }
                            } else {
                                Text(
                                    "Неоплаченные услуги",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }

                            // The per-apartment breakdown and the per-service buttons are drawn
                            // only when the card has no details action, so the clickable variant
                            // shows just the summary.
                            if (onDetails == null) {
                                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

                                // groupBy keeps the order in which each apartmentId first appears,
                                // and every group has at least one invoice, so first() cannot
                                // fail. The address and the apartment and entrance numbers are
                                // taken from that first invoice, on the assumption that they are
                                // the same across the group.
                                unpaid.groupBy { it.apartmentId }.forEach { (_, apartmentInvoices) ->
                                    val first = apartmentInvoices.first()
                                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                            Text(
                                                first.address,
                                                fontWeight = FontWeight.SemiBold,
                                                style = MaterialTheme.typography.titleMedium,
                                            )
                                            Text(
                                                "Квартира ${first.apartmentNumber} · подъезд ${first.entranceNumber}",
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                        apartmentInvoices.forEach { invoice ->
                                            InvoiceServices(
                                                invoice = invoice,
                                                isCreating = controller.isCheckoutCreating,
                                                creatingServiceIds = controller.checkoutServiceIds,
                                                onPay = { serviceId -> onCheckout(listOf(serviceId)) },
                                            )
                                        }
                                    }
                                }

                                // The hint appears if at least one unpaid invoice has canPay
                                // false, even when other invoices can be paid.
                                if (unpaid.any { !it.canPay }) {
                                    Text(
                                        "Оплатить услуги может владелец или жилец квартиры.",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one invoice as a rounded panel: its billing period and due date, then each service with an
 * icon, a name, an optional paid label, the amount and, where allowed, its own pay button. It
 * holds no state; the checkout progress flags come from BillingCard.
 */
@Composable
private fun InvoiceServices(
    invoice: ApartmentInvoiceDto,
    isCreating: Boolean,
    creatingServiceIds: List<Long>?,
    onPay: (Long) -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    "${billingDate(invoice.periodStart)} — ${billingDate(invoice.periodEnd)}",
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    "Оплатить до ${billingDate(invoice.dueDate)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A divider goes between services but not before the first one.
            invoice.services.forEachIndexed { index, service ->
                if (index > 0) {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Icon(
                            when (service.service) {
                                "CAMERAS" -> Icons.Rounded.Videocam
                                else -> Icons.Rounded.DoorFront
                            },
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Column(Modifier.weight(1f)) {
                            Text(service.name, style = MaterialTheme.typography.bodyLarge)
                            // The label appears only for PAID services. An amount that parses to
                            // zero, such as "0" or "0.00", reads as free; any other amount,
                            // including one that does not parse, reads as paid.
                            if (service.status == "PAID") {
                                Text(
                                    if (service.amount.toDoubleOrNull() == 0.0) {
                                        "Без платы"
                                    } else {
                                        "Оплачено"
                                    },
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        Text(
                            billingMoney(service.amount),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // Whether the pay button appears depends only on the service's own canPay, not
                    // on its status or on the invoice's canPay.
                    if (service.canPay) {
                        OutlinedButton(
                            onClick = { onPay(service.id) },
                            enabled = !isCreating,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // Only buttons whose id is in the pending list show the spinner. A
                            // pay-all request has a null list, so it disables these buttons
                            // without putting a spinner on any of them.
                            if (isCreating && creatingServiceIds?.contains(service.id) == true) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                // The service name is lowercased so that it reads as an object
                                // after the verb, for example "Оплатить домофон".
                                Text("Оплатить ${service.name.lowercase()}")
                            }
                        }
                    }
                }
            }
        }
    }
}

// Groups the integer part in threes and drops an all-zero fraction.
fun billingMoney(value: String): String {
    // The amount splits at the first '.' only. A value without a dot has no fraction part.
    val parts = value.split('.', limit = 2)
    // The reverse, chunk and reverse steps group digits from the right. For example, "12345"
    // reversed is "54321", which chunks to "543" and "21", joins to "543 21" and reverses to "12
    // 345". The separator is a non-breaking space, so the number never wraps across lines.
    val head = parts[0].reversed().chunked(3).joinToString(separator = "\u00A0").reversed()
    // The fraction is kept as written only if it has a nonzero digit. So "1500.00" becomes "1 500
    // ₽", "12345.50" becomes "12 345,50 ₽" and "5.5" becomes "5,5 ₽". A comma replaces the dot.
    val kopecks = parts.getOrNull(1)?.takeIf { cents -> cents.any { it != '0' } }
    return "$head${kopecks?.let { ",$it" }.orEmpty()}\u00A0₽"
}

/**
 * Formats an ISO date string as the day, an abbreviated month name and the year.
 */
fun billingDate(value: String): String {
    // Text that LocalDate cannot parse, such as a blank or non-ISO string, is returned unchanged
    // instead of failing.
    val date = runCatching { LocalDate.parse(value) }.getOrNull() ?: return value
    val months = listOf("янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")
    // The month's ordinal counts from zero for January, which matches the list indexes. The day is
    // an Int, so it prints without a leading zero.
    return "${date.day} ${months[date.month.ordinal]} ${date.year}"
}
