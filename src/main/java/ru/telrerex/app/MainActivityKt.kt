@file:JvmName("MainActivityKt")

package ru.telrerex.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import ru.telrerex.app.features.call.NoopSipEngine

/**
 * The preview passes only a NoopSipEngine and leaves App's other parameters at their defaults.
 */
@Preview
@Composable
fun AppAndroidPreview() {
    App(sipEngine = NoopSipEngine())
}
