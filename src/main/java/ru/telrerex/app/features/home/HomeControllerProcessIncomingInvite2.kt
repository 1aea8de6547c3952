package ru.telrerex.app.features.home

import java.util.concurrent.CancellationException

private class HomeControllerProcessIncomingInvite2(private val request: suspend () -> Boolean,
        private val controller: HomeController,
        private val successMessage: String,
        private val onSuccess: () -> Unit,
        private val inviteId: Long) {
    suspend fun invoke() {
        try {
            if (request()) {
                // Assigns a new filtered list instead of mutating the existing one.
                controller.incomingInvites = controller.incomingInvites.filter { invite-> invite.id != inviteId }
                controller.actionMessage = successMessage
                onSuccess()
            } else {
                controller.actionMessage = "Не удалось обработать приглашение"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            controller.actionMessage = "Нет связи с сервером. Попробуйте ещё раз"
        } finally {
            // Runs on every outcome, including cancellation, so the invite never stays marked as
            // processing.
            controller.processingIncomingInviteIds = controller.processingIncomingInviteIds - inviteId
        }
    }
}
