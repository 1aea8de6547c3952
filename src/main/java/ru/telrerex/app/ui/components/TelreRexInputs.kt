/*
 * Supplies three shared form controls that size and round themselves from TelreRexDimens: a
 * single-line text field, a full-width primary button with a loading state, and an error line. The
 * field and the button share TelreRexDimens.controlCorner, so changing it reshapes both together.
 * None of them holds state of its own. The caller owns the text, the loading flag and the error
 * message, and passes new values on each recomposition.
 */
package ru.telrerex.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ru.telrerex.app.ui.theme.TelreRexDimens

/** A single-line outlined field; [leadingText] stands before the input (e.g. "+7"). */
@Composable
fun TelreRexTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String? = null,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    leadingText: String? = null,
) {
    // A null placeholder or leadingText becomes a null slot rather than an empty Text, so the
    // field draws no placeholder or prefix area at all. heightIn sets only a minimum height, which
    // lets larger fonts grow the field.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().heightIn(min = TelreRexDimens.fieldHeight),
        enabled = enabled,
        placeholder = placeholder?.let { { Text(it) } },
        prefix = leadingText?.let { { Text(it) } },
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = RoundedCornerShape(TelreRexDimens.controlCorner),
    )
}

/** The main action of a screen; while [isLoading] it shows a spinner and takes no clicks. */
@Composable
fun TelreRexPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
) {
    // Loading disables the button even when enabled is true, and that is how it refuses clicks.
    // The caller's modifier comes first, then full width and the fixed button height.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(TelreRexDimens.buttonHeight),
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(TelreRexDimens.controlCorner),
    ) {
        if (isLoading) {
            // LocalContentColor here is the button's content color for its current enabled state,
            // so the spinner takes the color the label would have.
            CircularProgressIndicator(Modifier.size(22.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        } else {
            Text(text)
        }
    }
}

/** Shows [message] in the error color; nothing when it is null. */
@Composable
fun TelreRexErrorMessage(message: String?) {
    if (message == null) return
    Text(
        text = message,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}
