package ru.telrerex.app.features.home

/**
 * Zero-argument callback that makes the controller refresh its access data.
 */
private class HomeControllerAcceptIncomingInvite2(private val receiver: HomeController) : () -> Unit {
    final override fun invoke() {
        receiver.refreshAccessData()
    }
}
