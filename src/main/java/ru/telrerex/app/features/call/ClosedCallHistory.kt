/*
 * Remembers ids of closed calls, keeping at most 64 and persisting them as comma-separated text
 * when settings are given.
 */
package ru.telrerex.app.features.call

import com.russhwolf.settings.Settings

internal class ClosedCallHistory(private val settings: Settings? = null) {
    private val calls = mutableSetOf<Long>()

    init {
        // Pieces that are not numbers are dropped, and only the last 64 ids are loaded.
        calls += settings?.getStringOrNull(Key).orEmpty().split(',').mapNotNull { value -> value.toLongOrNull() }
            .takeLast(Limit)
    }

    operator fun contains(callId: Long): Boolean = calls.contains(callId)

    fun add(callId: Long) {
        calls += callId
        // The set keeps insertion order, so first() is the oldest id; re-adding an existing id
        // does not move it.
        if (calls.size > Limit) calls.remove(calls.first())
        settings?.putString(Key, calls.joinToString(","))
    }

    private companion object {
        const val Key = "closed_call_ids"
        const val Limit = 64
    }
}
