package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.di.appModule
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.CoroutineScope
import org.koin.core.KoinApplication

// Body of the playlist picker: a spinner while loading, a message when there are
// no playlists, otherwise the selectable list of playlists.
@Composable
private fun PlaylistPickerContent(
    scope: CoroutineScope,
    bookApi: BookApi,
    isLoadingPlaylists: MutableState<Boolean>,
    availablePlaylists: MutableState<List<PlaylistDto>>,
    playlistPickerBook: MutableState<AudiobookDto?>,
    snackbarHostState: SnackbarHostState,
    showPlaylistPicker: MutableState<Boolean>
) {
    // Loading is checked before emptiness, so an empty list during a fetch shows the spinner
    // rather than the no-playlists message.
    if (isLoadingPlaylists.value) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    } else if (availablePlaylists.value.isEmpty()) {
        Text(stringResource("book_list_no_playlists"))
    } else {
        LazyColumn {
            playlistItems(
                availablePlaylists,
                scope,
                bookApi,
                playlistPickerBook,
                snackbarHostState,
                showPlaylistPicker
            )
        }
    }
}

/**
 * Adds one row and one divider per playlist. A tap on a row runs the handler built for that row.
 */
private fun LazyListScope.playlistItems(
    availablePlaylists: MutableState<List<PlaylistDto>>,
    scope: CoroutineScope,
    bookApi: BookApi,
    playlistPickerBook: MutableState<AudiobookDto?>,
    snackbarHostState: SnackbarHostState,
    showPlaylistPicker: MutableState<Boolean>
) {
    items(availablePlaylists.value) { playlist ->
        val playlistSelection = createPlaylistSelectionHandler(
            scope = scope,
            bookApi = bookApi,
            playlistId = playlist.id,
            playlistPickerBook = playlistPickerBook.value,
            snackbarHostState = snackbarHostState,
            showPlaylistPicker = showPlaylistPicker,
            playlistName = playlist.name
        )

        ListItem(
            headlineContent = {
                Text(playlist.name)
            },
            modifier = Modifier.clickable(
                enabled = playlistPickerBook.value !== null
            ) {
                playlistSelection.invoke()
            }
        )
        // A divider follows every row, including the last one.
        HorizontalDivider()
    }
}

// Koin setup used by the preview.
private val previewKoinConfiguration: KoinApplication.() -> Unit = {
    modules(appModule)
}
