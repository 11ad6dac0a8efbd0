/*
 * Shows the local-folder sync setting and lets the user pick or clear the folder. The path and the
 * visibility of the stop button both come from the view model's settings flow. Choosing a folder
 * or stopping writes through updateLocalFolderSyncPath, and the screen then re-renders from the
 * updated settings rather than keeping its own copy.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.filepicker.createFilePicker
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/**
 * Local-folder sync target: a shared folder (e.g. one a sync tool mirrors between machines) where
 * each device writes its listening events and reads the others'. Choosing a folder stores it as
 * the local-folder sync path; clearing it turns this sync off.
 */
@Composable
fun LocalFolderConfigScreen(
    navController: NavController,
    settingsViewModel: SettingsViewModel = koinInject(),
) {
    // Collecting the settings flow recomposes the screen on every settings change. A newly saved
    // or cleared path therefore shows up here without any local state.
    val settings by settingsViewModel.settings.collectAsState()
    // Picker for the choose button; only its directory picker is used, and its callback receives
    // the chosen path.
    val filePicker = createFilePicker()

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("settings_local_folder_sync")) },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            BackendMarketingCard(BackendType.LOCAL_FOLDER)
            Text(stringResource("settings_local_folder_sync_desc"), style = MaterialTheme.typography.bodyMedium)
            // A blank path is shown as "-" so the unset state reads as a value rather than an
            // empty line.
            Text(
                settings.localFolderSyncPath.ifBlank { "-" },
                style = MaterialTheme.typography.bodyLarge,
            )
            // Nothing is saved until the picker calls back; the returned path is passed on as
            // given, with no trimming or checks here.
            Button(
                onClick = { filePicker.openDirectoryPicker { settingsViewModel.updateLocalFolderSyncPath(it) } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource("config_choose_folder")) }
            // Whitespace-only paths count as blank here, as in the display above, so the stop
            // button only appears when a real path is set. Stop saves an empty string.
            if (settings.localFolderSyncPath.isNotBlank()) {
                OutlinedButton(
                    onClick = { settingsViewModel.updateLocalFolderSyncPath("") },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource("config_local_folder_stop")) }
            }
        }
    }
}
