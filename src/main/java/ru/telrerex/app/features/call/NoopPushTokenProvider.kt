package ru.telrerex.app.features.call

class NoopPushTokenProvider : PushTokenProvider {
    /**
     * Never fetches anything and always returns an empty string.
     */
    override suspend fun getToken(): String = ""
}
