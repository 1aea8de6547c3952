package ru.telrerex.app.features.invite

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.telrerex.app.features.home.HomeController

/**
 * Each row shows one contact. Tapping it writes the contact's national number into the shared
 * phone state, then clears the controller's invite state.
 */
internal class InviteUserItemContent(
    private val items: List<DeviceContact>,
    private val phone: MutableState<String>,
    private val controller: HomeController,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        ContactRow(
            contact = contact,
            onClick = {
                phone.value = contact.nationalPhone
                controller.clearInviteState()
            },
        )
    }
}
