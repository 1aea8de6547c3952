package ru.telrerex.app.core

import com.russhwolf.settings.Settings

/** User preferences backed by [Settings]. */
class AppPreferences(private val settings: Settings) {

    /** True once the address prompt was marked as seen for this user. */
    fun hasSeenAddressPrompt(userId: Long): Boolean =
        settings.getBoolean("address_prompt_$userId", false)

    /**
     * The flag is per user id, so another user still sees the prompt.
     */
    fun markAddressPromptSeen(userId: Long) {
        settings.putBoolean("address_prompt_$userId", true)
    }

    /** Time (epoch millis) when this snapshot was last updated, or null if unknown. */
    fun snapshotUpdatedAt(cacheKey: String): Long? =
        settings.getLongOrNull(snapshotTimestampKey(cacheKey))

    /**
     * Overwrites any earlier timestamp for the same cache key.
     */
    fun setSnapshotUpdatedAt(cacheKey: String, updatedAtMillis: Long) {
        settings.putLong(snapshotTimestampKey(cacheKey), updatedAtMillis)
    }

    fun clearSnapshotMetadata() {
        // Removes only snapshot timestamps; address prompt flags are kept.
        settings.keys.filter { it.startsWith(SNAPSHOT_TIMESTAMP_PREFIX) }.forEach { settings.remove(it) }
    }

    /**
     * The cache key is used verbatim, so distinct keys get distinct entries.
     */
    private fun snapshotTimestampKey(cacheKey: String) = "$SNAPSHOT_TIMESTAMP_PREFIX$cacheKey"

    private companion object {
        const val SNAPSHOT_TIMESTAMP_PREFIX = "snapshot_updated_at_"
    }
}
