@file:JvmName("SnapshotPreviewRepositoryKt")

package ru.telrerex.app.features.home

/**
 * For "cam1" and version 1000, the key is "cam1:1000".
 */
fun versionedCacheKey(cacheKey: String, version: Long): String = "$cacheKey:$version"

fun snapshotAgeLabel(
    updatedAtMillis: Long,
    nowMillis: Long,
): String {
    // A negative elapsed time counts as zero. Division truncates, so 125 seconds reads as 2
    // minutes.
    val elapsedSeconds = (nowMillis - updatedAtMillis).coerceAtLeast(0L) / 1_000L
    return when {
        elapsedSeconds < 10L -> "только что"
        elapsedSeconds < 60L -> "$elapsedSeconds сек назад"
        elapsedSeconds < 3_600L -> "${elapsedSeconds / 60} мин назад"
        elapsedSeconds < 86_400L -> "${elapsedSeconds / 3_600} ч назад"
        else -> "${elapsedSeconds / 86_400} дн назад"
    }
}

// Versions always grow, even if the clock is behind the last stored update.
fun nextSnapshotVersion(
    nowMillis: Long,
    previousUpdatedAt: Long?,
): Long = maxOf(nowMillis, (previousUpdatedAt ?: 0L) + 1L)
