/*
 * Contract with one read-only name for platform implementations to supply.
 */
package ru.telrerex.app

interface Platform {
    val name: String
}
