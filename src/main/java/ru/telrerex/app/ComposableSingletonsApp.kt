/*
 * Holds fixed composable lambdas for the update prompt: a close icon, a button label, a title and
 * a message. Because they are object properties, every caller gets the same lambda instances
 * rather than new ones on each composition.
 */
package ru.telrerex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static composable content used by the update prompt in App.
internal object ComposableSingletonsApp {
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, contentDescription = "Закрыть")
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this lambda can be
     * passed there directly.
     */
    val updateButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Обновить")
    }

    val updateTitle: @Composable () -> Unit = {
        Text("Обновите приложение")
    }

    val updateMessage: @Composable () -> Unit = {
        Text("Эта версия Перископ GO устарела. Скачайте и установите обновление, чтобы продолжить.")
    }
}
