/*
 * Renders one incoming apartment invite per lazy-list index. The row is marked as processing while
 * the controller holds that invite's id.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal fun profileScreenItemContent(
    items: List<ApartmentInviteDto>,
    controller: HomeController,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val invite = items[index]
    IncomingInviteItem(
        invite,
        invite.id in controller.processingIncomingInviteIds,
        remember(controller, invite) { AcceptInviteAction(controller, invite) },
        remember(controller, invite) { DeclineInviteAction(controller, invite) },
    )
}
