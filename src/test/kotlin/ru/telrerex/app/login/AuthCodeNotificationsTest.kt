/*
 * Checks, through Robolectric's shadow NotificationManager, that AuthCodeNotifications.show posts
 * one notification on the login_codes channel. That notification must carry the launcher icon and
 * the code in its text, and cancel must remove it.
 */
package ru.telrerex.app.login

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.telrerex.app.R
import ru.telrerex.app.features.login.AuthCodeNotifications

@RunWith(RobolectricTestRunner::class)
class AuthCodeNotificationsTest {
    @Test
    fun theCodeIsPostedOnItsChannelAndCancelRemovesIt() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))

        AuthCodeNotifications.show(context, "4821")
        // single() fails if show posted no notification or more than one.
        val notification = manager.allNotifications.single()
        assertEquals("login_codes", notification.channelId)
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        assertTrue(shadowOf(notification).contentText.contains("4821"))

        AuthCodeNotifications.cancel(context)
        assertTrue(manager.allNotifications.isEmpty())
    }
}
