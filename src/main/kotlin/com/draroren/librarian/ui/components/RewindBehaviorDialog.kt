/*
 * Edits the rewind-on-resume settings without holding any state of its own. Every field shows a
 * value derived from rules, and every keystroke, removal or addition builds a new list and hands
 * it to onRulesChange. The text therefore changes only once the caller passes the new rules back.
 * Pause is edited in whole minutes and rewind in whole seconds, while rules store milliseconds.
 * Done only dismisses, since every change has already been sent.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.settings.RewindRule
import com.draroren.librarian.ui.util.stringResource

/**
 * Rewind-on-resume rules: each rule rewinds [RewindRule.amountMs] after a pause of up to
 * [RewindRule.maxPausedMs]; a blank pause field means any longer pause. Every edit is handed to
 * [onRulesChange] at once.
 */
@Composable
fun RewindBehaviorDialog(
    rewindToSilence: Boolean,
    rules: List<RewindRule>,
    onRewindToSilenceChange: (Boolean) -> Unit,
    onRulesChange: (List<RewindRule>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Copies the list before setting the one entry, so the caller's list is left untouched. index
    // comes from forEachIndexed, so it lies within rules.
    fun replace(index: Int, rule: RewindRule) = onRulesChange(rules.toMutableList().also { it[index] = rule })
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(imageVector = Icons.Default.FastRewind, contentDescription = null) },
        title = { Text(text = stringResource("settings_rewind_on_resume")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                rules.forEachIndexed { index, rule ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Long.MAX_VALUE shows as an empty field, and other values show truncated
                        // to whole minutes, so 90000 ms shows as 1. Empty input stores
                        // Long.MAX_VALUE, and digits become minutes times 60000, so typing 5
                        // stores 300000 ms. Text that is not a number returns early, so the field
                        // keeps its old value.
                        OutlinedTextField(
                            value = if (rule.maxPausedMs == Long.MAX_VALUE) "" else (rule.maxPausedMs / 60_000L).toString(),
                            onValueChange = { text ->
                                val minutes = if (text.isEmpty()) null else text.toLongOrNull() ?: return@OutlinedTextField
                                replace(index, rule.copy(maxPausedMs = minutes?.times(60_000L) ?: Long.MAX_VALUE))
                            },
                            label = { Text(stringResource("rewind_pause_label")) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.weight(1f),
                        )
                        // Shown as whole seconds, truncated. Empty input stores 0 rather than
                        // keeping the old value, "30" stores 30000 ms, and non-numeric text is
                        // ignored as in the pause field.
                        OutlinedTextField(
                            value = (rule.amountMs / 1_000L).toString(),
                            onValueChange = { text ->
                                val seconds = if (text.isEmpty()) 0L else text.toLongOrNull() ?: return@OutlinedTextField
                                replace(index, rule.copy(amountMs = seconds * 1_000L))
                            },
                            label = { Text(stringResource("rewind_label")) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.weight(1f),
                        )
                        // Removal goes by position, so only the tapped row is dropped even when
                        // two rules are equal.
                        IconButton(onClick = { onRulesChange(rules.filterIndexed { i, _ -> i != index }) }) {
                            Icon(
                                imageVector = Icons.Default.Delete,
                                contentDescription = stringResource("rewind_remove_rule_cd"),
                                modifier = Modifier.size(20.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // A new rule is appended at the end with a 60-minute pause limit and a 10-second
                // rewind.
                TextButton(onClick = { onRulesChange(rules + RewindRule(maxPausedMs = 60 * 60_000L, amountMs = 10_000L)) }) {
                    Icon(imageVector = Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(text = stringResource("rewind_add_rule"))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = stringResource("rewind_last_silence"), modifier = Modifier.weight(1f))
                    // The switch is controlled by rewindToSilence, so it flips only once the
                    // caller stores the new value.
                    Switch(checked = rewindToSilence, onCheckedChange = onRewindToSilenceChange)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(text = stringResource("done")) } },
    )
}
