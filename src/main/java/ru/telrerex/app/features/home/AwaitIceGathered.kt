/*
 * Suspends the caller until the ICE-gathered signal is completed.
 */
package ru.telrerex.app.features.home

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitIceGathered(iceGathered: CompletableDeferred<Unit>) {
    iceGathered.await()
}
