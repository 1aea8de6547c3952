/*
 * The server stand-in's memory: users, the tokens it issued, and each area's state.
 * Part of the stand-in for the app's server (see StandInServer.kt).
 */
package standin.server

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class ServerState {
    class User(
        val id: Long,
        val phone: String,
        var firstName: String? = null,
        var lastName: String? = null,
        var avatar: String = "user_0",
        var isTestAccount: Boolean = false,
        var privacyAccepted: Boolean = false,
    )

    private val ids = AtomicLong(1)
    fun nextId(): Long = ids.getAndIncrement()

    val users = mutableListOf<User>()
    val auth = AuthState()
    val profile = ProfileState(this)
    val home = HomeState(this)
    val calls = CallState(this)
    val video = VideoState(this)
    private val accessTokens = mutableMapOf<String, Long>()
    private val refreshTokens = mutableMapOf<String, Long>()

    @Synchronized
    fun userByPhone(phone: String): User = users.firstOrNull { it.phone == phone } ?: User(nextId(), phone).also { users += it }

    @Synchronized
    fun userByAccessToken(token: String): User? = accessTokens[token]?.let { id -> users.firstOrNull { it.id == id } }

    /** Issues a new access/refresh pair for [user]. */
    @Synchronized
    fun issueTokens(user: User): Pair<String, String> {
        val access = "a-" + UUID.randomUUID()
        val refresh = "r-" + UUID.randomUUID()
        accessTokens[access] = user.id
        refreshTokens[refresh] = user.id
        return access to refresh
    }

    /** Rotates [refresh]: the old pair is revoked. Null for an unknown refresh token. */
    @Synchronized
    fun rotate(refresh: String): Pair<String, String>? {
        val userId = refreshTokens.remove(refresh) ?: return null
        accessTokens.values.removeAll { it == userId }
        return issueTokens(users.first { it.id == userId })
    }

    /** Revokes every access token: the next request is answered 401 (drives the app's token refresh). */
    @Synchronized
    fun expireAccessTokens() = accessTokens.clear()
}
