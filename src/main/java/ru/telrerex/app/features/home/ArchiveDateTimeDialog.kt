/*
 * Shows a modal dialog where the user picks a date and a time down to the second, starting from
 * initialMillis, and returns the result as epoch milliseconds through onPick. The date lives in
 * the Material3 DatePicker state. The time lives in three text fields held as strings, which are
 * parsed again on every recomposition to mark errors and to enable the confirm button. On confirm,
 * the picker's date and the typed time are joined, read in the system time zone and capped at the
 * current moment. Neither button hides the dialog itself, so the caller must stop showing it after
 * onPick or onDismiss.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import ru.telrerex.app.ui.theme.TelreRexDimens

/**
 * The title parameter only fills the heading above the calendar. The confirm button calls only
 * onPick, so closing the dialog after a pick is left to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArchiveDateTimeDialog(
    initialMillis: Long,
    onDismiss: () -> Unit,
    title: String = "Дата и время архива",
    onPick: (Long) -> Unit,
) {
    // The same zone splits initialMillis into date and clock fields here and turns the edited
    // fields back into an instant on confirm, so an unedited dialog returns the initial second.
    val timeZone = TimeZone.currentSystemDefault()
    val initialDateTime = Instant.fromEpochMilliseconds(initialMillis)
        .toLocalDateTime(timeZone)
    // The DatePicker counts dates as UTC midnights, so the local date is moved to UTC start of
    // day. Passing initialMillis directly could shift the day: in a UTC+3 zone, local 02:00 is
    // 23:00 UTC of the previous day.
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = initialDateTime.date
            .atStartOfDayIn(TimeZone.UTC)
            .toEpochMilliseconds(),
    )
    // Each field starts as a two-digit string, so hour 7 shows as "07".
    var hourText by remember { mutableStateOf(initialDateTime.hour.toString().padStart(2, '0')) }
    var minuteText by remember { mutableStateOf(initialDateTime.minute.toString().padStart(2, '0')) }
    var secondText by remember { mutableStateOf(initialDateTime.second.toString().padStart(2, '0')) }

    // A value is null when the field is empty, is not numeric, or is out of range. For example,
    // "24" gives null while "23" gives 23.
    val hour = hourText.toIntOrNull()?.takeIf { it in 0..23 }
    val minute = minuteText.toIntOrNull()?.takeIf { it in 0..59 }
    val second = secondText.toIntOrNull()?.takeIf { it in 0..59 }
    // All three parts must be valid before the confirm button is enabled.
    val canSubmit = hour != null && minute != null && second != null
    val focusManager = LocalFocusManager.current

    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = datePickerState.selectedDateMillis != null && canSubmit,
                onClick = {
                    val selectedDate = Instant.fromEpochMilliseconds(
                        datePickerState.selectedDateMillis!!,
                    ).toLocalDateTime(TimeZone.UTC).date
                    val dateTime = selectedDate.atTime(
                        hour = hourText.toInt(),
                        minute = minuteText.toInt(),
                        second = secondText.toInt(),
                    )
                    val archiveMillis = dateTime.toInstant(timeZone)
                        .toEpochMilliseconds()
                    // Архив не может быть в будущем
                    onPick(
                        minOf(
                            archiveMillis,
                            Clock.System.now().toEpochMilliseconds(),
                        ),
                    )
                },
            ) {
                Text("Открыть")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Отмена")
            }
        },
    ) {
        // Scrolling lets the time row stay reachable when the calendar and fields are taller than
        // the dialog.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth().padding(
                    start = TelreRexDimens.screenPadding,
                    top = 16.dp,
                    end = TelreRexDimens.screenPadding,
                    bottom = 4.dp,
                ),
            )
            // The picker's own title, headline and input-mode toggle are hidden because the Text
            // above supplies the heading.
            DatePicker(
                state = datePickerState,
                title = null,
                headline = null,
                showModeToggle = false,
            )
            Row(
                modifier = Modifier
                    .padding(
                        horizontal = TelreRexDimens.screenPadding,
                        vertical = 8.dp,
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Input is stripped to digits and cut to two characters, so typing "1a5" leaves
                // "15". The range is checked separately through hour. A blank field is not shown
                // in red, but it still disables confirm.
                OutlinedTextField(
                    value = hourText,
                    onValueChange = { hourText = it.filter(Char::isDigit).take(2) },
                    label = { Text("Часы") },
                    singleLine = true,
                    isError = hourText.isNotEmpty() && hour == null,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                )
                Text(":", style = MaterialTheme.typography.titleLarge)
                // The minute field filters input and shows errors the same way as the hour field.
                OutlinedTextField(
                    value = minuteText,
                    onValueChange = { minuteText = it.filter(Char::isDigit).take(2) },
                    label = { Text("Минуты") },
                    singleLine = true,
                    isError = minuteText.isNotEmpty() && minute == null,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        // Снимаем фокус по Done.
                        focusManager.clearFocus()
                    }),
                )
                Text(":", style = MaterialTheme.typography.titleLarge)
                // The second field follows the same rules, and its Done action also clears focus.
                OutlinedTextField(
                    value = secondText,
                    onValueChange = { secondText = it.filter(Char::isDigit).take(2) },
                    label = { Text("Секунды") },
                    singleLine = true,
                    isError = secondText.isNotEmpty() && second == null,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        // Снимаем фокус по Done.
                        focusManager.clearFocus()
                    }),
                )
            }
        }
    }
}
