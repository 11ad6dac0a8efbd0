/*
 * A profile edit form bound to ProfileEditViewModel. Each keystroke goes to setName or setEmail,
 * the button calls save, and the screen calls onBack when the state's saved flag turns true.
 * Fields show the model's state, so they always match what save will send.
 */
package com.draroren.librarian.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource

/** Edit the account's name and email; goes back once saved. */
@Composable
fun ProfileEditScreen(viewModel: ProfileEditViewModel, onBack: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    // Keyed on saved, so the effect reruns only when the flag changes, and it navigates only when
    // the flag is true; if saved is already true on entry, the screen leaves at once.
    LaunchedEffect(state.saved) { if (state.saved) onBack() }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("profile_edit_title")) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back")) }
                },
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The value comes from the model and changes go straight back through setName, so the
            // model holds the only copy of the text.
            OutlinedTextField(state.name, viewModel::setName, label = { Text(stringResource("profile_name")) },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(state.email, viewModel::setEmail, label = { Text(stringResource("auth_email")) },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            // Save is disabled while a request is running and while the name is blank; a blank
            // email is still allowed.
            Button(onClick = viewModel::save, enabled = !state.isSaving && state.name.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                Text(stringResource("save"))
            }
            // The error shows the last failed save and is cleared when the next save starts.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
