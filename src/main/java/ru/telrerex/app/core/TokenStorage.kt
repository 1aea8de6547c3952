/*
 * Keeps the access and refresh token pair, preferring a shared widget session bound to
 * AppConfig.BASE_URL and falling back to settings keys. Construction moves tokens that exist only
 * in settings into that session. saveTokens writes both stores, and drops the settings copy once
 * the session reads back equal. Each change calls the optional listener first, then updates the
 * isAuthenticated flow; clear() also empties the widgets.
 */
package ru.telrerex.app.core

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.telrerex.app.features.home.DoorWidgetSession
import ru.telrerex.app.features.home.readDoorWidgetSession
import ru.telrerex.app.features.home.saveDoorWidgetSession
import ru.telrerex.app.features.home.updateDoorWidgets

class TokenStorage(
    private val settings: Settings,
) {
    /**
     * Only one listener is kept; setting it again replaces the previous one.
     */
    private var onTokensChanged: (() -> Unit)? = null
    /**
     * This is computed before the init block runs, but before migration both getters read
     * settings, so the result is the same.
     */
    private val _isAuthenticated: MutableStateFlow<Boolean> = MutableStateFlow(
        accessToken != null && refreshToken != null,
    )
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated.asStateFlow()

    init {
        // Moves tokens kept only in settings into the shared widget session.
        if (sharedSession() == null) {
            val legacyAccess = settings.getStringOrNull(ACCESS_KEY)
            val legacyRefresh = settings.getStringOrNull(REFRESH_KEY)
            // A pair is moved only if both tokens are non-blank.
            if (!legacyAccess.isNullOrBlank() && !legacyRefresh.isNullOrBlank()) {
                saveSharedSession(legacyAccess, legacyRefresh)
            }
        } else {
            // The session already covers this base URL, so any copies left in settings are
            // redundant.
            settings.remove(ACCESS_KEY)
            settings.remove(REFRESH_KEY)
        }
    }

    val accessToken: String?
        get() {
            val session = sharedSession()
            if (session != null) {
                // When a session exists, a blank token counts as missing, and settings are not
                // checked.
                return session.access.takeIf(String::isNotBlank)
            }
            return settings.getStringOrNull(ACCESS_KEY)?.takeIf(String::isNotBlank)
        }

    val refreshToken: String?
        get() {
            val session = sharedSession()
            if (session != null) {
                return session.refresh.takeIf(String::isNotBlank)
            }
            return settings.getStringOrNull(REFRESH_KEY)?.takeIf(String::isNotBlank)
        }

    private fun sharedSession(): DoorWidgetSession? {
        // A session saved for another base URL is treated as absent.
        return readDoorWidgetSession()
            ?.takeIf { session -> session.baseUrl == AppConfig.BASE_URL }
    }

    private fun saveSharedSession(access: String, refresh: String) {
        val session = DoorWidgetSession(
            access = access,
            refresh = refresh,
            baseUrl = AppConfig.BASE_URL,
        )
        saveDoorWidgetSession(session)
        // The settings copies are removed only if the stored session reads back equal; otherwise
        // they stay as the fallback.
        if (sharedSession() == session) {
            settings.remove(ACCESS_KEY)
            settings.remove(REFRESH_KEY)
        }
    }

    fun saveTokens(access: String, refresh: String) {
        settings.putString(ACCESS_KEY, access)
        settings.putString(REFRESH_KEY, refresh)
        saveSharedSession(access, refresh)
        onTokensChanged?.invoke()
        _isAuthenticated.value = true
    }

    fun clear() {
        settings.remove(ACCESS_KEY)
        settings.remove(REFRESH_KEY)
        saveDoorWidgetSession(null)
        updateDoorWidgets(emptyList())
        onTokensChanged?.invoke()
        _isAuthenticated.value = false
    }

    /**
     * For example, if the access token is blank while the flow is true, clear() runs, and the
     * listener is called a second time.
     */
    fun refreshAuthenticationState() {
        onTokensChanged?.invoke()
        val authenticated = accessToken != null && refreshToken != null
        if (!authenticated && _isAuthenticated.value) {
            clear()
        } else {
            _isAuthenticated.value = authenticated
        }
    }

    internal fun setOnTokensChangedListener(listener: () -> Unit) {
        onTokensChanged = listener
    }

    private companion object {
        const val ACCESS_KEY = "access_token"
        const val REFRESH_KEY = "refresh_token"
    }
}
