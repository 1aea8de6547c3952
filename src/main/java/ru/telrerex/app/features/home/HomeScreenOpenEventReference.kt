package ru.telrerex.app.features.home

import androidx.navigation.NavHostController

/**
 * Binds the controller and nav so openEvent can be passed as a Long callback.
 */
private class HomeScreenOpenEventReference(private val controller: HomeController,
        private val nav: NavHostController) : (Long) -> Unit {
    final override fun invoke(id: Long) {
        openEvent(controller, nav, id)
    }
}
