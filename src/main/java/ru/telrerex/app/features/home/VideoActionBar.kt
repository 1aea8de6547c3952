/*
 * Draws a row of up to four labelled icon buttons for snapshot, record/stop, quality and export.
 * The caller holds all state and passes it in as flags and strings; the bar only reads them and
 * passes each click to the matching callback. The has* flags decide which buttons appear, and
 * saving disables the buttons that start a new save. The overlay flag switches the whole bar
 * between white content on a transparent background and theme colours on a filled surface.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun VideoActionBar(
    recording: Boolean,
    recordingSeconds: Long,
    saving: Boolean,
    quality: String,
    hasSnapshot: Boolean,
    hasClip: Boolean,
    hasQuality: Boolean,
    overlay: Boolean,
    onSnapshot: () -> Unit,
    onRecord: () -> Unit,
    onQuality: () -> Unit,
    onExport: () -> Unit,
) {
    // One content colour is worked out here and given to every button, so overlay mode tints all
    // icons and labels white at once.
    val contentColor = if (overlay) Color.White else MaterialTheme.colorScheme.primary
    Surface(color = if (overlay) Color.Transparent else MaterialTheme.colorScheme.surfaceContainer) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // The snapshot button is disabled while saving is true, so a second save cannot be
            // started during one already running.
            if (hasSnapshot) {
                VideoAction(
                    label = "Снимок",
                    icon = Icons.Rounded.PhotoCamera,
                    enabled = !saving,
                    color = contentColor,
                    onClick = onSnapshot,
                )
            }
            // While recording, the button stays enabled even during saving so that recording can
            // still be stopped: recording=true, saving=true gives enabled; recording=false,
            // saving=true gives disabled. The label shows the elapsed seconds, so 12 gives "Стоп
            // 12с".
            if (hasClip) {
                VideoAction(
                    label = if (recording) "Стоп ${recordingSeconds}с" else "Запись",
                    icon = if (recording) Icons.Rounded.Stop else Icons.Rounded.FiberManualRecord,
                    enabled = recording || !saving,
                    color = contentColor,
                    onClick = onRecord,
                )
            }
            // The quality button is always enabled, and its label is the caller's quality string
            // as given.
            if (hasQuality) {
                VideoAction(
                    label = quality,
                    icon = Icons.Rounded.HighQuality,
                    enabled = true,
                    color = contentColor,
                    onClick = onQuality,
                )
            }
            // Export shares the hasClip flag with the record button, so both appear or hide
            // together; export is also disabled while saving.
            if (hasClip) {
                VideoAction(
                    label = "Скачать",
                    icon = Icons.Rounded.Download,
                    enabled = !saving,
                    color = contentColor,
                    onClick = onExport,
                )
            }
        }
    }
}

@Composable
private fun VideoAction(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    color: Color,
    onClick: () -> Unit,
) {
    // Gives every action the same shape: an icon above a one-line small label, both tinted by the
    // given colour through the button's content colour.
    TextButton(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(
            contentColor = color,
        ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon has no content description because the text label under it names the
            // action.
            Icon(imageVector = icon, contentDescription = null)
            Text(text = label, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }
    }
}
