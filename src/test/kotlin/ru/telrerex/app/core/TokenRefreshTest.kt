/*
 * Checks the HTTP client's 401 handling. When the access token has expired, a refresh saves a new
 * token pair and the request is retried. When the server refuses the refresh, the request stays at
 * 401 and the stored tokens are cleared, which signs the user out.
 */
package ru.telrerex.app.core

import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class TokenRefreshTest : StandInAppTest() {
    @Test
    fun aRequestAnswered401RefreshesOnceAndIsRetriedARefusedRefreshSignsOut() {
        val user = state.userByPhone("9001234567")
        val (access, refresh) = state.issueTokens(user)
        tokens.saveTokens(access, refresh)

        state.expireAccessTokens()
        assertEquals(HttpStatusCode.OK, runBlocking { client.get("users/me") }.status)
        // The refresh also rotates the refresh token, so the saved one must change.
        assertNotEquals(refresh, tokens.refreshToken)
        assertSame(user, state.userByAccessToken(tokens.accessToken!!))

        // The server drops the app's refresh token (rotated elsewhere): the refresh is refused.
        state.expireAccessTokens()
        // After rotate, the app's refresh token is no longer accepted, so the next refresh fails.
        state.rotate(tokens.refreshToken!!)
        assertEquals(HttpStatusCode.Unauthorized, runBlocking { client.get("users/me") }.status)
        assertFalse(tokens.isAuthenticated.value)
        assertNull(tokens.accessToken)
    }
}
