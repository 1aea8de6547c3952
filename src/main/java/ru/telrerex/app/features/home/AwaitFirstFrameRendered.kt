/*
 * Suspends until the Compose flag turns true; snapshotFlow emits the current value first, so an
 * already-true flag returns at once.
 */
package ru.telrerex.app.features.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.first

internal suspend fun awaitFirstFrameRendered(firstFrameRendered: MutableState<Boolean>): Boolean {
    val flow = snapshotFlow { firstFrameRendered.value }
    return flow.first { it.isRendered() }
}
