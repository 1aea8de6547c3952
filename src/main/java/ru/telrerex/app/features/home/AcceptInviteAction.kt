/*
 * Wraps an invite as a no-argument callback that accepts it by id.
 */
package ru.telrerex.app.features.home

internal class AcceptInviteAction(
    private val controller: HomeController,
    private val invite: ApartmentInviteDto,
) : () -> Unit {
    override fun invoke() = controller.acceptIncomingInvite(invite.id)
}
