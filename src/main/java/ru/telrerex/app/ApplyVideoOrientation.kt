/*
 * Passes the full-screen flag unchanged to the orientation callback.
 */
package ru.telrerex.app

internal fun applyVideoOrientation(fullScreenVideo: Boolean, updateVideoOrientation: (Boolean) -> Unit) {
    updateVideoOrientation(fullScreenVideo)
}
