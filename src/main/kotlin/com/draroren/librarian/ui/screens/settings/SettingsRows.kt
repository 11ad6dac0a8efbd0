/*
 * Reusable settings rows that show a value and report the user's change through a callback; none
 * of them stores settings itself. Enum-style choices go through ChoiceRow, which draws one filter
 * chip per choice and checks the chip equal to the selected value. Labels come either from
 * enumLabel or from string keys built from the lowercased enum name. Only the device-name row
 * keeps its own edit state; the sliders and switches report each change immediately.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.audio.EqualizerSettings
import com.draroren.librarian.domain.settings.DateFormatPreference
import com.draroren.librarian.domain.settings.FavoriteAutoAction
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.domain.settings.TimeFormatPreference
import com.draroren.librarian.domain.settings.WeekStartPreference
import com.draroren.librarian.ui.filepicker.createFilePicker
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.stringResource

/** A label over one chip per choice; the chip of [selected] is checked. */
@Composable
private fun <T> ChoiceRow(
    label: String,
    choices: List<T>,
    selected: T,
    choiceLabel: (T) -> String,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is checked by equality with the selected value, so a selected value that is
            // not in choices leaves every chip unchecked.
            choices.forEach { choice ->
                FilterChip(selected = choice == selected, onClick = { onSelected(choice) }, label = { Text(choiceLabel(choice)) })
            }
        }
    }
}

/**
 * Turns an enum name into a label: lowercase it, replace underscores with spaces and capitalise
 * the first letter, so "SOME_VALUE" becomes "Some value".
 */
private fun enumLabel(name: String) = name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

/** The content folder, with a button that opens the system folder chooser. */
@Composable
fun ContentPathRow(path: String, onPathSelected: (String) -> Unit, modifier: Modifier = Modifier) {
    val filePicker = createFilePicker()
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource("settings_content_folder"), style = MaterialTheme.typography.bodyLarge)
            // A blank path is shown as "-".
            Text(path.ifBlank { "-" }, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The chosen folder goes straight to onPathSelected.
        OutlinedButton(onClick = { filePicker.openDirectoryPicker(onPathSelected) }) { Text(stringResource("change")) }
    }
}

/**
 * Labels come from enumLabel of each entry's name rather than from string resources.
 */
@Composable
fun FavoriteAutoActionRow(action: FavoriteAutoAction, onActionSelected: (FavoriteAutoAction) -> Unit, modifier: Modifier = Modifier) =
    ChoiceRow(stringResource("settings_favorite_auto_action"), FavoriteAutoAction.entries, action, { enumLabel(it.name) }, onActionSelected, modifier)

/**
 * Each label key is "settings_date_format_" plus the lowercased entry name, so every entry needs a
 * matching string. The time and week-start rows below build their keys the same way.
 */
@Composable
fun DateFormatPreferenceRow(selected: DateFormatPreference, onSelected: (DateFormatPreference) -> Unit, modifier: Modifier = Modifier) =
    ChoiceRow(stringResource("settings_date_format"), DateFormatPreference.entries, selected, { getString("settings_date_format_${it.name.lowercase()}") }, onSelected, modifier)

@Composable
fun TimeFormatPreferenceRow(selected: TimeFormatPreference, onSelected: (TimeFormatPreference) -> Unit, modifier: Modifier = Modifier) =
    ChoiceRow(stringResource("settings_time_format"), TimeFormatPreference.entries, selected, { getString("settings_time_format_${it.name.lowercase()}") }, onSelected, modifier)

@Composable
fun WeekStartPreferenceRow(selected: WeekStartPreference, onSelected: (WeekStartPreference) -> Unit, modifier: Modifier = Modifier) =
    ChoiceRow(stringResource("settings_week_start"), WeekStartPreference.entries, selected, { getString("settings_week_start_${it.name.lowercase()}") }, onSelected, modifier)

/** Name this device reports to sync; blank means [default]. Saved with the button. */
@Composable
fun DeviceNameRow(deviceName: String, default: String, onSave: (String) -> Unit, modifier: Modifier = Modifier) {
    // Keyed on deviceName, so a change from outside resets the edit buffer and discards unsaved
    // typing.
    var text by remember(deviceName) { mutableStateOf(deviceName) }
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text(stringResource("settings_device_name")) },
            placeholder = { Text(default) },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        // Enablement compares the untrimmed text, while saving trims it. For example, "Desk "
        // differs from a saved "Desk", so save is enabled, and it saves "Desk". A blank entry
        // saves "".
        TextButton(onClick = { onSave(text.trim()) }, enabled = text != deviceName) { Text(stringResource("save")) }
    }
}

/**
 * Preset sync intervals in minutes.
 */
private val syncIntervals = listOf(5, 15, 30, 60, 180)

/**
 * The current value is added to the presets, then duplicates are removed and the list is sorted. A
 * non-preset 45 gets its own checked chip between 30 and 60, while a preset value such as 30
 * appears only once.
 */
@Composable
fun SyncIntervalRow(intervalMinutes: Int, onSave: (Int) -> Unit, modifier: Modifier = Modifier) =
    ChoiceRow(stringResource("settings_sync_interval"), (syncIntervals + intervalMinutes).distinct().sorted(), intervalMinutes, { "$it min" }, onSave, modifier)

/** Voice boost in dB, 0 (off) to 12. */
@Composable
fun VoiceBoostRow(value: Int, onValueChange: (Int) -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        Text("${stringResource("settings_voice_boost")}: $value dB", style = MaterialTheme.typography.bodyLarge)
        // Eleven steps give 13 stops, from 0 to 12 in 1 dB increments. toInt truncates the
        // slider's float.
        Slider(value = value.toFloat(), onValueChange = { onValueChange(it.toInt()) }, valueRange = 0f..12f, steps = 11)
    }
}

/** Equalizer on/off, a preset row and one slider (-12..12 dB) per band. */
@Composable
fun EqualizerSection(eq: EqualizerSettings, onUpdate: (EqualizerSettings) -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource("settings_equalizer"), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            // Toggling copies the settings and keeps the band gains as they are.
            Switch(checked = eq.enabled, onCheckedChange = { onUpdate(eq.copy(enabled = it)) })
        }
        if (eq.enabled) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A preset chip is checked only when the whole gain list equals the preset's list.
                EqualizerSettings.PRESETS.forEach { (name, gains) ->
                    FilterChip(selected = eq.bandGains == gains, onClick = { onUpdate(eq.copy(bandGains = gains)) }, label = { Text(name) })
                }
            }
            // One row per band frequency. A band with no stored gain is shown at 0.
            EqualizerSettings.BAND_FREQUENCIES.forEachIndexed { index, hz ->
                val gain = eq.bandGains.getOrElse(index) { 0f }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Frequencies of 1000 and above are shown divided by 1000 with a "k" suffix.
                    Text(if (hz >= 1000) "${hz / 1000}k" else "$hz", modifier = Modifier.width(48.dp))
                    // Each move copies the gain list and replaces only this band, so the eq
                    // instance passed in is not mutated.
                    Slider(
                        value = gain,
                        onValueChange = { v -> onUpdate(eq.copy(bandGains = eq.bandGains.toMutableList().also { it[index] = v })) },
                        valueRange = -12f..12f,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/** Counts of the local listening-event log and its sync state. */
@Composable
fun HistoryDiagnosticsContent(diagnostics: SettingsViewModel.HistoryDiagnostics) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each line shows a count straight from the diagnostics object, with no formatting.
        Text("Total events: ${diagnostics.totalEvents}")
        Text("Synced: ${diagnostics.syncedEvents}")
        Text("Pending: ${diagnostics.pendingEvents}")
        Text("Failed: ${diagnostics.failedEvents}")
        Text("Orphaned sessions: ${diagnostics.orphanedSessions}")
    }
}
