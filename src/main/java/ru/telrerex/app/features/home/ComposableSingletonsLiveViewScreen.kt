/*
 * Holds ready-made Compose content lambdas that screens pass as button and icon-button slot
 * content, each kept as one top-level value shared by every caller. Values typed RowScope.() ->
 * Unit fit row-laid slots such as a Material 3 Button's content. The plain () -> Unit ones fit
 * slots such as an IconButton's content. Every icon is tinted white, and all visible text is fixed
 * Russian text written inline.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Icon, a 6 dp gap, then text, laid out in a row by the caller's RowScope; the icon's null content
 * description leaves the text beside it to name the button.
 */
val dateTimeButton: @Composable() (RowScope.() -> Unit) = {

    Icon(imageVector = Icons.Rounded.CalendarMonth, contentDescription = null)
    Spacer(modifier = Modifier.width(6.dp))
    Text("Дата и время")

}
val repeatButtonLabel: @Composable() (RowScope.() -> Unit) = {

    Text("Повторить")

}
val loadErrorRetryLabel: @Composable() (RowScope.() -> Unit) = {

    Text("Не удалось загрузить события. Повторить")

}
/**
 * These icons show no visible text, so contentDescription is the only label accessibility services
 * can read.
 */
val rotateIcon: @Composable() (() -> Unit) = {

    Icon(imageVector = Icons.Rounded.RotateRight, contentDescription = "Повернуть картинку", tint = Color.White)

}
val exitFullscreenIcon: @Composable() (() -> Unit) = {

    Icon(imageVector = Icons.Rounded.FullscreenExit, contentDescription = "Свернуть", tint = Color.White)

}
val replay10Icon: @Composable() (() -> Unit) = {

    Icon(imageVector = Icons.Rounded.Replay10, contentDescription = "Назад 10 секунд", tint = Color.White)

}
val forward10Icon: @Composable() (() -> Unit) = {

    Icon(imageVector = Icons.Rounded.Forward10, contentDescription = "Вперёд 10 секунд", tint = Color.White)

}
val historyIcon: @Composable() (() -> Unit) = {

    Icon(imageVector = Icons.Rounded.History, contentDescription = "Открыть архив и события", tint = Color.White)

}
/**
 * Draws the same icon with the same tint and description as rotateIcon, but is a separate value,
 * so editing one leaves the other unchanged.
 */
val inlineRotateIcon: @Composable() (() -> Unit) = {

    Icon(imageVector = Icons.Rounded.RotateRight, contentDescription = "Повернуть картинку", tint = Color.White)

}
val fullscreenIcon: @Composable() (() -> Unit) = {

    Icon(imageVector = Icons.Rounded.Fullscreen, contentDescription = "На весь экран", tint = Color.White)

}
val downloadLabel: @Composable() (RowScope.() -> Unit) = {

    Text("Скачать")

}
val cancelLabel: @Composable() (RowScope.() -> Unit) = {

    Text("Отмена")

}
/**
 * Unlike downloadLabel, it has no RowScope receiver, so it fits slots typed () -> Unit.
 */
val downloadIntervalLabel: @Composable() (() -> Unit) = {

    Text("Скачать интервал")

}
