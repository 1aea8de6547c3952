/*
 * Callback that calls confirmAccountDeletion on the home controller.
 */
package ru.telrerex.app.features.home

internal class ConfirmAccountDeletionAction(
    private val controller: HomeController,
) : () -> Unit {
    override fun invoke() = controller.confirmAccountDeletion()
}
