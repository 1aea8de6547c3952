package ru.telrerex.app.features.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Draws one connection request per list index. The index must be below items.size.
 */
internal class ConnectionRequestItemContent(
    private val items: List<ConnectionRequestDto>
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val item = items[i]
        ConnectionRequestItem(item)
    }
}
