package ru.telrerex.app.features.home

import androidx.navigation.NavHostController

/**
 * Binds the controller and nav so checkout can be passed as a List<Long> callback.
 */
private class HomeScreenCheckoutReference1(private val controller: HomeController,
        private val nav: NavHostController) : (List<Long>) -> Unit {
    final override fun invoke(list: List<Long>) {
        checkout(controller, nav, list)
    }
}
