/*
 * Success gives the version in use and whether it was fetched; Failure keeps the prior version,
 * maybe null, plus the error.
 */
package ru.telrerex.app.features.home

sealed interface SnapshotRefreshResult {
    val updatedAtMillis: Long?

    data class Success(
        override val updatedAtMillis: Long,
        val refreshed: Boolean,
    ) : SnapshotRefreshResult

    data class Failure(
        override val updatedAtMillis: Long?,
        val error: Throwable,
    ) : SnapshotRefreshResult
}
