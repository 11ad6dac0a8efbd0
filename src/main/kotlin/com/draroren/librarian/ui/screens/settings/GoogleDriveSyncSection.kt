/*
 * Renders the Google Drive sync settings section, with a switch and, only while sync is on, an
 * account field with a save button, a status line and a sync-now button. The account text is a
 * local draft that is reported to the caller only on save. Sync state arrives from the caller and
 * decides both the status text and whether the sync button can be pressed.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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

import com.draroren.librarian.domain.settings.LightweightSyncUiState
import com.draroren.librarian.ui.components.settings.SwitchRow
import com.draroren.librarian.ui.util.stringResource

/** Event sync through Google Drive: on/off, the Drive account, the last sync's outcome and "sync now". */
@Composable
internal fun GoogleDriveSyncSection(
    enabled: Boolean,
    accountEmail: String,
    syncState: LightweightSyncUiState,
    onEnabledChange: (Boolean) -> Unit,
    onAccountChange: (String) -> Unit,
    onSyncNow: () -> Unit
) {
    // The typed account is kept here until saved, as the device name row beside it does.
    var account by remember(accountEmail) { mutableStateOf(accountEmail) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SwitchRow(
            title = stringResource("drive_sync_section_title"),
            checked = enabled,
            onCheckedChange = onEnabledChange,
        )
        // Returning from the Column lambda shows only the switch when sync is off. The draft above
        // is remembered outside the Column, so it survives toggling.
        if (!enabled) return@Column
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = account,
                onValueChange = { account = it },
                label = { Text(stringResource("config_account_email")) },
                modifier = Modifier.weight(1f),
                singleLine = true,
            )
            TextButton(onClick = { onAccountChange(account.trim()) }, enabled = account != accountEmail) {
                Text(stringResource("save"))
            }
        }
        // Idle shows no status line, and Error shows its message in the error colour.
        when (syncState) {
            LightweightSyncUiState.Idle -> Unit
            LightweightSyncUiState.Syncing -> Text(stringResource("settings_syncing"), style = MaterialTheme.typography.bodySmall)
            LightweightSyncUiState.Done -> Text(stringResource("settings_sync_complete"), style = MaterialTheme.typography.bodySmall)
            is LightweightSyncUiState.Error -> Text(
                stringResource("settings_sync_error_prefix", syncState.message),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Only Syncing disables the button, so a sync can be retried from Idle, Done or Error.
        OutlinedButton(
            onClick = onSyncNow,
            enabled = syncState != LightweightSyncUiState.Syncing,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource("drive_sync_section_sync_now")) }
    }
}
