/*
 * The playlists screen. PlaylistsScreen collects the view model's state and hands it, with the
 * model's methods as callbacks, to PlaylistsScreenContent, which draws the list and both dialogs.
 * Whether the create dialog is open comes from uiState.showCreateDialog, so only the model opens
 * and closes it. Which playlist is pending deletion lives only in local composable state.
 * PlaylistCard draws one row and reports taps back through its two callbacks.
 */
package com.draroren.librarian.ui.screens.playlists

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.remote.dto.PlaylistDto
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource

/**
 * Short alias for the holder of the fixed composable slots passed below: titles, icons and button
 * labels.
 */
private typealias Singletons = ComposableSingletonsPlaylistsScreenKt

/** The server's playlists; the button creates one, a tap opens it. */
@Composable
fun PlaylistsScreen(
    model: PlaylistsViewModel,
    onBack: () -> Unit,
    onPlaylistClick: (Int) -> Unit,
) {
    // Each new uiState emitted by the model recomposes the content below.
    val uiState by model.uiState.collectAsState()
    // The model's methods go in as plain callbacks, so the content composable depends only on
    // state and lambdas, never on the view model.
    PlaylistsScreenContent(
        uiState,
        onBack,
        onPlaylistClick,
        model::showCreateDialog,
        model::dismissCreateDialog,
        model::createPlaylist,
        model::deletePlaylist,
    )
}

@Composable
fun PlaylistsScreenContent(
    uiState: PlaylistsUiState,
    onBack: () -> Unit,
    onPlaylistClick: (Int) -> Unit,
    onShowCreateDialog: () -> Unit,
    onDismissCreateDialog: () -> Unit,
    onCreatePlaylist: (name: String, description: String?) -> Unit,
    onDeletePlaylist: (Int) -> Unit,
) {
    // A non-null value opens the delete dialog for that playlist id, and null closes it; the value
    // is remembered only while this composable stays in composition.
    var deleteTargetId by remember { mutableStateOf<Int?>(null) }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = Singletons.playlistsTitleStyled,
                navigationIcon = { IconButton(onClick = onBack, content = Singletons.backIcon) },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onShowCreateDialog, content = Singletons.createIcon)
        },
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The error appears as the first list item above any playlists, so an error and loaded
            // playlists can show together.
            uiState.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) } }
            // Items are keyed by playlist id, so row state follows a playlist when the list
            // changes; Compose rejects duplicate keys, so ids must be unique.
            items(uiState.playlists, key = { it.id }) { playlist ->
                PlaylistCard(
                    playlist = playlist,
                    onClick = { onPlaylistClick(playlist.id) },
                    onDeleteClick = { deleteTargetId = playlist.id },
                )
            }
        }
    }

    // The name and description are remembered inside this branch, so they start empty each time
    // the dialog opens again.
    if (uiState.showCreateDialog) {
        var name by remember { mutableStateOf("") }
        var description by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = onDismissCreateDialog,
            title = Singletons.newPlaylistTitleText,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The name is single-line; the description field allows several lines.
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = Singletons.nameLabelText, singleLine = true)
                    OutlinedTextField(value = description, onValueChange = { description = it }, label = Singletons.descriptionLabelText)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { if (name.isNotBlank()) onCreatePlaylist(name.trim(), description) },
                    content = Singletons.createConfirmText,
                )
            },
            dismissButton = { TextButton(onClick = onDismissCreateDialog, content = Singletons.createCancelText) },
        )
    }

    // Confirm deletes and then clears the target; dismissing or cancelling only clears it, so
    // nothing is deleted.
    deleteTargetId?.let { id ->
        AlertDialog(
            onDismissRequest = { deleteTargetId = null },
            title = Singletons.deleteTitleText,
            text = Singletons.deleteConfirmMessageText,
            confirmButton = {
                TextButton(onClick = { onDeletePlaylist(id); deleteTargetId = null }, content = Singletons.deleteConfirmText)
            },
            dismissButton = { TextButton(onClick = { deleteTargetId = null }, content = Singletons.deleteCancelText) },
        )
    }
}

@Composable
fun PlaylistCard(
    playlist: PlaylistDto,
    onClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    // The whole card opens the playlist; the delete icon inside it handles its own tap.
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable(onClick = onClick)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The text column takes all the width left over, which keeps the delete icon at the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(playlist.name, style = MaterialTheme.typography.titleMedium)
                playlist.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // The item count is shown as a bare number with no unit.
                Text("${playlist.itemCount}", style = MaterialTheme.typography.labelSmall)
            }
            IconButton(onClick = onDeleteClick, content = Singletons.deleteIcon)
        }
    }
}
