package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.telrerex.app.ui.components.TelreRexCard

@Composable
internal fun LazyItemScope.LoadingLocationsItem() = MyAddressesScreenSingletons.loadingItem(this)

@Composable
internal fun LazyItemScope.EmptyLocationsItem() = MyAddressesScreenSingletons.emptyItem(this)

/** One connection request of the user: the address, the apartment, its status and the reply. */
@Composable
internal fun RequestItem(request: ConnectionRequestDto) {
    TelreRexCard(modifier = Modifier.fillMaxWidth()) {
        Text(request.address, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(
            "Квартира ${request.apartment} · ${requestStatusName(request.status)}",
            modifier = Modifier.padding(top = 3.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (request.reply.isNotBlank()) {
            Text(request.reply, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

private fun requestStatusName(status: String) = when (status) {
    "NEW" -> "Заявка на рассмотрении"; "APPROVED" -> "Заявка одобрена"; "REJECTED" -> "Заявка отклонена"; else -> status
}
