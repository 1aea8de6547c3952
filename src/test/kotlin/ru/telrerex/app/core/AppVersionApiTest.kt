/*
 * Checks AppVersionApi.check against a server minimum of 1.2.0: an older version must update, an
 * equal one need not, and both results carry the server's update URL.
 */
package ru.telrerex.app.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AppVersionApiTest : StandInAppTest() {
    @Test
    fun anOldVersionIsAskedToUpdateACurrentOneIsNot() {
        state.auth.minimumVersion = "1.2.0"
        val api = AppVersionApi(client)
        assertEquals(AppVersionStatus(true, state.auth.updateUrl), runBlocking { api.check("1.1.25") })
        assertEquals(AppVersionStatus(false, state.auth.updateUrl), runBlocking { api.check("1.2.0") })
        // "1.10" passes only if version parts are compared as numbers (10 > 2), not as text.
        assertEquals(false, runBlocking { api.check("1.10") }?.updateRequired)
    }
}
