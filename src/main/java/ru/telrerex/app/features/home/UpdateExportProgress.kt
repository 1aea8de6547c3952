/*
 * Replaces the export progress state, so composables that read it recompose with the new value.
 */
package ru.telrerex.app.features.home

import androidx.compose.runtime.MutableState

internal fun MutableState<MediaSaveProgress>.updateExportProgress(
    progress: MediaSaveProgress,
) {
    value = progress
}
