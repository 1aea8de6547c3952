/*
 * Gives each installation one identifier: a random UUID made on first use and kept in settings, so
 * later instances return the same string.
 */
package ru.telrerex.app.core

import com.russhwolf.settings.Settings
import kotlin.random.Random

class InstallationId(private val settings: Settings) {
    /**
     * Computed at most once per instance; a stored value wins, otherwise the new UUID is saved
     * before it is returned.
     */
    val value: String by lazy {
        settings.getStringOrNull(KEY) ?: createUuid().also { generated ->
            settings.putString(KEY, generated)
        }
    }

    // Builds a random version 4 UUID string.
    private fun createUuid(): String {
        val bytes = Random.nextBytes(16)
        // Sets the version nibble to 4; for example 0xab becomes 0x4b.
        bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x40).toByte()
        bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
        val compact = bytes.joinToString(separator = "") { byte ->
            (byte.toInt() and 0xff).toString(16).padStart(2, '0')
        }
        // The 32 hex digits are split 8-4-4-4-12; with four hyphens that makes 36 characters.
        return buildString(36) {
            append(compact, 0, 8)
            append('-')
            append(compact, 8, 12)
            append('-')
            append(compact, 12, 16)
            append('-')
            append(compact, 16, 20)
            append('-')
            append(compact, 20, 32)
        }
    }

    private companion object {
        const val KEY = "installation_id"
    }
}
