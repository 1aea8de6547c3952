/*
 * Holds one app-wide visibility flag, with @Volatile so writes are visible across threads.
 */
package ru.telrerex.app

object AndroidAppVisibility {
    @Volatile
    var isVisible: Boolean = false
}
