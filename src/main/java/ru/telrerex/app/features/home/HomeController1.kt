package ru.telrerex.app.features.home

import ru.telrerex.app.core.TokenStorage

/**
 * Zero-argument callback that clears the token storage each time it is invoked.
 */
private class HomeController1(private val receiver: TokenStorage) : () -> Unit {
    final override fun invoke() {
        receiver.clear()
    }
}
