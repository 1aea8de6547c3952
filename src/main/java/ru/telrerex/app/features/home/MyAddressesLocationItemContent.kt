package ru.telrerex.app.features.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Per-row content for the address list. Taps only fill the matching state holder and never act
 * directly.
 */
private class MyAddressesLocationItemContent(
    private val items: List<LocationDto>,
    private val onInviteClick: (LocationDto) -> Unit,
    private val controller: HomeController,
    private val residentToRemove: MutableState<ResidentDto?>,
    private val inviteToCancel: MutableState<ApartmentInviteDto?>,
    private val addressToRename: MutableState<LocationDto?>,
    private val addressNotifications: MutableState<LocationDto?>
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        // i must be below items.size, otherwise this throws.
        val item = items[i]
        // Remembered without keys, so the first lambda is reused across recompositions. It only
        // writes into residentToRemove.
        val onRemoveResident = remember {
            { resident: ResidentDto -> residentToRemove.value = resident }
        }
        val onCancelInvite = remember {
            { invite: ApartmentInviteDto -> inviteToCancel.value = invite }
        }
        val removingIds = controller.removingResidentIds
        val cancelingIds = controller.cancelingInviteIds
        // Equipment is matched by the key "house-" plus the address id. With no match, house is
        // null and no equipment name is shown.
        val house = controller.houses.firstOrNull { it.key == "house-${item.id}" }
        // Show the equipment name only when it differs from the address
        val equipmentName = house?.name?.takeIf { it != item.address }
        LocationItem(
            item,
            onInviteClick,
            onRemoveResident,
            onCancelInvite,
            removingIds,
            cancelingIds,
            equipmentName,
            {
                // Keyed on item so a reused slot renames the address it now shows.
                val onRenameClick = remember(item) {
                    { addressToRename.value = item }
                }
                val onOpenNotifications = remember(controller, item) {
                    {
                        // Clears any earlier portal error so the notifications screen does not
                        // open showing it.
                        controller.portal.error = null
                        addressNotifications.value = item
                    }
                }
                AddressOptions(
                    controller,
                    item,
                    onRenameClick,
                    onOpenNotifications
                )
            }
        )
    }
}
