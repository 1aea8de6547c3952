/*
 * Keeps snapshot previews in Coil's memory and disk caches under keys made from the cache key plus
 * a version timestamp stored in AppPreferences. refresh downloads a cache-busting URL, writes the
 * image under a new versioned key and stores that version only on success. cachedImageRequest then
 * reads the same entry from the caches alone. Refreshes of one key run one after another, and at
 * most three run against the network at once. clear empties both caches and the stored versions.
 */
package ru.telrerex.app.features.home

import android.content.Context
import coil3.ImageLoader
import coil3.request.CachePolicy
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import ru.telrerex.app.core.AppPreferences
import ru.telrerex.app.currentEpochMillis

class SnapshotPreviewRepository(
    private val context: Context,
    private val imageLoader: ImageLoader,
    private val appPreferences: AppPreferences,
    private val nowMillis: () -> Long = ::currentEpochMillis,
    private val freshnessMillis: Long = DEFAULT_FRESHNESS_MILLIS,
) {
    private val locksGuard = Mutex()
    /**
     * Changed only while locksGuard is held; each key gets one Mutex, which later calls reuse.
     */
    private val deviceLocks = mutableMapOf<String, Mutex>()
    private val refreshSlots = Semaphore(MAX_CONCURRENT_REFRESHES)

    fun updatedAt(cacheKey: String): Long? = appPreferences.snapshotUpdatedAt(cacheKey)

    /**
     * The keys match what refresh wrote for the same version, so pass the value from updatedAt.
     * With disk read-only and network disabled, a missing entry fails instead of downloading.
     */
    fun cachedImageRequest(snapshotUrl: String, cacheKey: String, version: Long): ImageRequest =
        ImageRequest.Builder(context)
            .data("$snapshotUrl#cached=$version")
            .memoryCacheKey(versionedCacheKey(cacheKey, version))
            .diskCacheKey(versionedCacheKey(cacheKey, version))
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.READ_ONLY)
            .networkCachePolicy(CachePolicy.DISABLED)
            .build()

    suspend fun refresh(
        snapshotUrl: String,
        cacheKey: String,
        force: Boolean = false,
    ): SnapshotRefreshResult {
        // One lock per cache key, so refreshes of the same snapshot never overlap.
        val lock = locksGuard.withLock {
            deviceLocks.getOrPut(cacheKey) { Mutex() }
        }
        return lock.withLock {
            val previousUpdatedAt = updatedAt(cacheKey)
            val now = nowMillis()
            // A recent enough snapshot is reused unless a refresh is forced.
            if (!force && previousUpdatedAt != null && now - previousUpdatedAt < freshnessMillis) {
                return@withLock SnapshotRefreshResult.Success(previousUpdatedAt, refreshed = false)
            }

            // The permit is taken only after the freshness check, so a reused snapshot uses no
            // slot; the per-key lock stays held while waiting for a permit.
            refreshSlots.withPermit {
                // For example, s.jpg?id=7 becomes s.jpg?id=7&refresh=1&v=1501.
                val separator = if (snapshotUrl.contains('?')) '&' else '?'
                // The clock is read again after the wait. With now at 1000 and a stored 1500 the
                // version is 1501; with nothing stored it is 1000.
                val nextUpdatedAt = nextSnapshotVersion(nowMillis(), previousUpdatedAt)
                val refreshUrl = "$snapshotUrl${separator}refresh=1&v=$nextUpdatedAt"
                val versionedKey = versionedCacheKey(cacheKey, nextUpdatedAt)
                val request = ImageRequest.Builder(context)
                    .data(refreshUrl)
                    .memoryCacheKey(versionedKey)
                    .diskCacheKey(versionedKey)
                    .memoryCachePolicy(CachePolicy.WRITE_ONLY)
                    .diskCachePolicy(CachePolicy.WRITE_ONLY)
                    .networkCachePolicy(CachePolicy.ENABLED)
                    .build()

                when (val result = imageLoader.execute(request)) {
                    is SuccessResult -> {
                        // On failure nothing is stored, so callers keep the previous version,
                        // which Failure carries and which may be null.
                        appPreferences.setSnapshotUpdatedAt(cacheKey, nextUpdatedAt)
                        SnapshotRefreshResult.Success(nextUpdatedAt, refreshed = true)
                    }
                    is ErrorResult -> {
                        println("SnapshotPreviewRepository: refresh failed for $cacheKey: ${result.throwable}")
                        SnapshotRefreshResult.Failure(previousUpdatedAt, result.throwable)
                    }
                }
            }
        }
    }

    fun clear() {
        imageLoader.memoryCache?.clear()
        imageLoader.diskCache?.clear()
        appPreferences.clearSnapshotMetadata()
    }

    companion object {
        private const val MAX_CONCURRENT_REFRESHES = 3
        const val DEFAULT_FRESHNESS_MILLIS = 30_000L
    }
}

fun versionedCacheKey(cacheKey: String, version: Long): String = "$cacheKey:$version"

fun snapshotAgeLabel(
    updatedAtMillis: Long,
    nowMillis: Long,
): String {
    // Negative gaps count as zero and division truncates, so 125000 ms gives 125 s, shown as 2
    // whole minutes.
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
