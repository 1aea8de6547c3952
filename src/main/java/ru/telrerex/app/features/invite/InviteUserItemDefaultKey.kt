package ru.telrerex.app.features.invite

/**
 * Always returns null, so Compose falls back to position-based item keys.
 */
internal object InviteUserItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
