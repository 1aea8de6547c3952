/*
 * Tracks a bounded set of positive event ids, loaded once from a comma-separated settings value
 * and rewritten in full on each add.
 */
package ru.telrerex.app.features.home

import com.russhwolf.settings.Settings

internal class AcknowledgedSupportEvents(
    private val settings: Settings,
    private val key: String,
) {
    private val ids = settings.getStringOrNull(key).orEmpty()
        .split(',')
        .mapNotNull { it.toLongOrNull() }
        .filter { it > 0L }
        .sorted()
        .takeLast(Limit)
        .toMutableSet()

    fun contains(eventId: Long): Boolean = eventId in ids

    fun add(eventIds: List<Long>) {
        ids += eventIds.filter { it > 0L }
        // Retains the 512 largest ids, so 510 stored plus 5 new distinct ids drops the 3 smallest.
        val limited = ids.sorted().takeLast(Limit)
        ids.clear()
        ids += limited
        settings.putString(key, limited.joinToString(separator = ","))
    }

    private companion object {
        const val Limit = 512
    }
}
