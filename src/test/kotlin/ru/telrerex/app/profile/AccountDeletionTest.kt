/*
 * Walks HomeController's account deletion through its stages against the server's profile state.
 * Starting opens a verification and shows the number to call. A poll every three seconds then
 * watches for that call, and confirming deletes the account only once the stage is Verified.
 * Cancelling removes the server-side verification. An expired verification drops the stage back to
 * Starting with an error.
 */
package ru.telrerex.app.profile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.telrerex.app.features.home.AccountDeletionStage

/** Account deletion, through HomeController, HomeApi and the real client against the stand-in. */
class AccountDeletionTest : ProfileAppTest() {
    @Test
    fun deletesTheAccountOnceTheCallVerifiedTheNumber() {
        controller.startAccountDeletion()
        awaitMain { controller.accountDeletionStage == AccountDeletionStage.AwaitingCall }
        assertEquals("+7 800 000-00-00", controller.accountDeletionCallPhonePretty)
        assertEquals("tel:+78000000000", controller.accountDeletionCallUri)
        // Deleting is refused until the number is verified.
        controller.confirmAccountDeletion()
        // One poll interval passes with no call received. The stage stays at AwaitingCall, and the
        // early confirm deleted nothing.
        passDelay(3_000)
        awaitNextDelay()
        assertEquals(AccountDeletionStage.AwaitingCall, controller.accountDeletionStage)

        // Recording the call on the server lets the next poll move the stage to Verified.
        state.profile.deletionCallReceived(user.id)
        passDelay(3_000)
        awaitMain { controller.accountDeletionStage == AccountDeletionStage.Verified }
        assertTrue(controller.accountDeletionCallReceived)
        controller.confirmAccountDeletion()
        awaitMain { !controller.showAccountDeletionDialog }
        assertNull(tokens.accessToken)
        assertFalse(user in state.users)
    }

    @Test
    fun cancelEndsTheVerificationAndAnExpiredOneAsksToStartAgain() {
        controller.startAccountDeletion()
        awaitMain { controller.accountDeletionStage == AccountDeletionStage.AwaitingCall }
        assertEquals(1, state.profile.verifications.size)
        controller.cancelAccountDeletion()
        assertFalse(controller.showAccountDeletionDialog)
        awaitMain { state.profile.verifications.isEmpty() }

        // A negative lifetime makes the verification expired from the start, so the first poll
        // reports it.
        state.profile.verificationMillis = -1
        controller.startAccountDeletion()
        awaitMain { controller.accountDeletionStage == AccountDeletionStage.AwaitingCall }
        passDelay(3_000)
        awaitMain { controller.accountDeletionError != null }
        assertEquals("Время подтверждения истекло. Начните заново", controller.accountDeletionError)
        assertEquals(AccountDeletionStage.Starting, controller.accountDeletionStage)
        // The call coming in late verifies nothing, and confirming deletes nothing.
        state.profile.deletionCallReceived(user.id)
        controller.confirmAccountDeletion()
        // Confirming after expiry starts no request: loading stays off at once and the user
        // remains on the server.
        assertFalse(controller.isAccountDeletionLoading)
        assertTrue(user in state.users)
    }
}
