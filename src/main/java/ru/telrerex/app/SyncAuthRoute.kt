package ru.telrerex.app

import androidx.navigation.NavHostController

// Moves to the screen matching the auth state, dropping the current one from the back stack.
internal fun syncAuthRoute(currentRoute: String?, navController: NavHostController, isAuthenticated: Boolean) {
    val targetRoute = if (isAuthenticated) "home" else "login"
    // Does nothing when there is no current route or it already matches the target, so repeated
    // calls are no-ops.
    if (currentRoute != null && currentRoute != targetRoute) {
        navController.navigate(targetRoute) {
            popUpTo(currentRoute) { inclusive = true }
            launchSingleTop = true
        }
    }
}
