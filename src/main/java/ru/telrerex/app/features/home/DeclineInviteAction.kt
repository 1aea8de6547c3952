/*
 * Wraps an invite as a no-argument callback that declines it by id.
 */
package ru.telrerex.app.features.home

internal class DeclineInviteAction(
    private val controller: HomeController,
    private val invite: ApartmentInviteDto,
) : () -> Unit {
    override fun invoke() = controller.declineIncomingInvite(invite.id)
}
