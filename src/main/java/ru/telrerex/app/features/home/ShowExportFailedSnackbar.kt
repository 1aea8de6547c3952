/*
 * Shows the fixed snackbar used when saving an exported file fails.
 */
package ru.telrerex.app.features.home

import androidx.compose.material3.SnackbarHostState

internal suspend fun SnackbarHostState.showExportFailedSnackbar() {
    showSnackbar("Не удалось сохранить файл. Попробуйте ещё раз")
}
