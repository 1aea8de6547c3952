/*
 * Names the platform as Android plus the device's SDK level.
 */
package ru.telrerex.app

import android.os.Build

class AndroidPlatform : Platform {
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
