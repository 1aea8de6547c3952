package ru.telrerex.app.features.home

import androidx.compose.runtime.MutableState

/**
 * Passing null clears the progress shown.
 */
private fun MutableState<MediaSaveProgress?>.updateExportProgress(
    progress: MediaSaveProgress?,
) {
    value = progress
}
