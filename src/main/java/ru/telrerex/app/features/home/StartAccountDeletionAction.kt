/*
 * Callback that calls startAccountDeletion on the home controller.
 */
package ru.telrerex.app.features.home

internal class StartAccountDeletionAction(
    private val controller: HomeController,
) : () -> Unit {
    override fun invoke() = controller.startAccountDeletion()
}
