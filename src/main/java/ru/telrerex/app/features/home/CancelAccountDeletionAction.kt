/*
 * Callback that calls cancelAccountDeletion on the home controller.
 */
package ru.telrerex.app.features.home

internal class CancelAccountDeletionAction(
    private val controller: HomeController,
) : () -> Unit {
    override fun invoke() = controller.cancelAccountDeletion()
}
