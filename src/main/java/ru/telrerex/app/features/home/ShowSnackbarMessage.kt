/*
 * Suspends in showSnackbar until the snackbar is dismissed or its action is taken.
 */
package ru.telrerex.app.features.home

import androidx.compose.material3.SnackbarHostState

private suspend fun SnackbarHostState.showSnackbarMessage(message: String) {
    showSnackbar(message)
}
