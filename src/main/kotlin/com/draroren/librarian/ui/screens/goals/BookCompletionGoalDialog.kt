/*
 * Collects a book-completion goal as an end date while keeping that date and a required
 * hours-per-day pace in step with each other. Both values live as remembered string states inside
 * the dialog. Picking a date in DateSelectionDialog goes through setEndDate, which recomputes the
 * pace. Typing a pace goes through setHoursPerDay, which asks GoalPaceCalculator for the matching
 * date. Only the end date leaves the dialog, parsed when the user saves.
 */
package com.draroren.librarian.ui.screens.goals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.goals.GoalPaceCalculator
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.PlatformTime

import kotlin.time.Instant

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Days added to today for the prefilled end date when no initial date is given, so a dialog opened
 * today proposes a date 30 days ahead.
 */
private const val DEFAULT_GOAL_WINDOW_DAYS = 30

/**
 * Dialog for setting a book-completion goal.
 *
 * @param remainingMs remaining duration, in milliseconds.
 * @param initialEndDate optional prefilled goal end date.
 * @param onConfirm called with the selected end date.
 * @param onDismiss called when the dialog is cancelled.
 */
@Composable
fun BookCompletionGoalDialog(
    remainingMs: Long,
    initialEndDate: LocalDate?,
    onConfirm: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // Captured once in the system time zone and kept for the dialog's lifetime, so every pace and
    // date calculation shares the same base day even if midnight passes while the dialog is open.
    val today =
        remember {
            Instant
                .fromEpochMilliseconds(PlatformTime.currentTimeMillis())
                .toLocalDateTime(TimeZone.currentSystemDefault())
                .date
        }
    // Held as an ISO string so the date button can show it directly. Every place that needs a real
    // date parses it again.
    val endDateIso =
        remember {
            mutableStateOf((initialEndDate ?: today.plus(DEFAULT_GOAL_WINDOW_DAYS, DateTimeUnit.DAY)).toString())
        }
    // The pace is computed only once, from the initial end date. remember has no keys here, so a
    // later change of remainingMs does not recompute it. After that, only setEndDate and
    // setHoursPerDay change this text.
    val hoursPerDayText =
        remember {
            mutableStateOf(
                formatHoursPerDay(
                    GoalPaceCalculator.requiredHoursPerDay(
                        remainingMs = remainingMs,
                        today = today,
                        targetDate = LocalDate.parse(endDateIso.value),
                    ),
                ),
            )
        }
    var showDatePicker by remember { mutableStateOf(false) }

    // The picker is drawn over the AlertDialog while the flag is set. Both of its callbacks clear
    // the flag, so the picker closes whether the user confirms or cancels.
    if (showDatePicker) {
        DateSelectionDialog(
            initialDateIso = endDateIso.value,
            onDismiss = { showDatePicker = false },
            onConfirm = { iso ->
                setEndDate(remainingMs, today, endDateIso, hoursPerDayText, iso)
                showDatePicker = false
            },
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val parsedEnd = runCatching { LocalDate.parse(endDateIso.value) }.getOrNull()
                    if (parsedEnd != null) {
                        // Saving only calls onConfirm when the stored string parses. If it does
                        // not parse, the button does nothing and the dialog stays open.
                        onConfirm(parsedEnd)
                    }
                },
            ) {
                Text(stringResource("goals_save_action"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource("goals_cancel_action"))
            }
        },
        title = { Text(stringResource("goals_book_completion_title")) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column {
                    Text(
                        text = stringResource("goals_field_remaining_duration_label"),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(4.dp))
                    // remainingMs is truncated to whole minutes before formatting. For example,
                    // 5_430_000 ms becomes 90 minutes and shows as "1h 30m".
                    Text(
                        text = formatMinutes((remainingMs / 60_000L).toInt()),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                Column {
                    Text(
                        text = stringResource("goals_field_end_date_label"),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(4.dp))
                    OutlinedButton(
                        onClick = { showDatePicker = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(endDateIso.value)
                    }
                }
                Column {
                    Text(
                        text = stringResource("goals_field_hours_per_day_label"),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Each keystroke is first passed through filterHoursPerDayInput and then
                    // applied. The field always shows the filtered text, even when it is not yet a
                    // usable number.
                    OutlinedTextField(
                        value = hoursPerDayText.value,
                        onValueChange = {
                            setHoursPerDay(
                                remainingMs = remainingMs,
                                today = today,
                                hoursPerDayText = hoursPerDayText,
                                endDateIso = endDateIso,
                                text = GoalPaceCalculator.filterHoursPerDayInput(it),
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                }
            }
        },
    )
}

/**
 * Stores the ISO string first, so the date button shows it whatever it contains. The pace is only
 * recomputed when that string parses as a date; otherwise the previous pace text remains on
 * screen.
 */
private fun setEndDate(
    remainingMs: Long,
    today: LocalDate,
    endDateIso: MutableState<String>,
    hoursPerDayText: MutableState<String>,
    iso: String,
) {
    endDateIso.value = iso
    val parsedEnd = runCatching { LocalDate.parse(iso) }.getOrNull() ?: return
    hoursPerDayText.value =
        formatHoursPerDay(
            GoalPaceCalculator.requiredHoursPerDay(remainingMs, today, parsedEnd),
        )
}

/**
 * Stores the typed text before trying to parse it, so the user's input is never overwritten while
 * they edit. If the text is not a number, for example an empty field, the end date stays
 * unchanged. It also stays unchanged when targetDateForPace returns null for that pace.
 */
private fun setHoursPerDay(
    remainingMs: Long,
    today: LocalDate,
    hoursPerDayText: MutableState<String>,
    endDateIso: MutableState<String>,
    text: String,
) {
    hoursPerDayText.value = text
    val hoursPerDay = text.toDoubleOrNull() ?: return
    val targetDate = GoalPaceCalculator.targetDateForPace(remainingMs, today, hoursPerDay) ?: return
    endDateIso.value = targetDate.toString()
}

/** Pace with at most two decimals, e.g. 1.5 → "1.5", 2.0 → "2". */
private fun formatHoursPerDay(hours: Double): String =
    ((hours * 100).toLong() / 100.0).toString().removeSuffix(".0")

/** Whole minutes as "1h 30m", or "45m" under an hour. */
private fun formatMinutes(minutes: Int): String =
    if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m" else "${minutes}m"

/** Material date picker over an ISO date; confirms the picked day as an ISO string. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateSelectionDialog(
    initialDateIso: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The date is converted to midnight UTC in epoch milliseconds, and the confirm path converts
    // back using UTC as well. Using the same zone both ways lets an ISO date survive the round
    // trip unchanged. A string that does not parse yields null, and the picker then opens with no
    // day selected.
    val initialMs = runCatching { LocalDate.parse(initialDateIso).atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds() }.getOrNull()
    // initialSelectedDateMillis only seeds the state when it is first created; later changes to
    // initialDateIso do not move the selection.
    val state = rememberDatePickerState(initialSelectedDateMillis = initialMs)
    // If no day is selected when the user confirms, the confirm button behaves like cancel and
    // calls onDismiss.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    state.selectedDateMillis?.let { ms ->
                        onConfirm(Instant.fromEpochMilliseconds(ms).toLocalDateTime(TimeZone.UTC).date.toString())
                    } ?: onDismiss()
                },
            ) { Text(stringResource("goals_save_action")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource("goals_cancel_action")) } },
    ) {
        DatePicker(state = state)
    }
}
