/*
 * Renders one playlist from a lazy list as a full-width text button. Tapping it passes the
 * coroutine scope, API, playlist, snackbar host and the picker's shared book and visibility states
 * to playlistActionClick. The picker state is shared with the caller, so any change
 * playlistActionClick makes is visible to the rest of the screen.
 */
package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.PlaylistDto
import com.draroren.librarian.domain.model.Book

import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.PlaylistListItem(
    items: List<PlaylistDto>,
    index: Int,
    scope: CoroutineScope,
    bookApi: BookApi,
    playlistPickerBook: MutableState<Book?>,
    snackbarHostState: SnackbarHostState,
    showPlaylistPicker: MutableState<Boolean>,
) {
    // The index must be valid for items, or the lookup throws before anything is drawn.
    val playlist = items[index]
    TextButton(
        onClick = remember(scope, bookApi, playlist) {
            {
                playlistActionClick(
                    scope = scope,
                    playlistPickerBook = playlistPickerBook,
                    bookApi = bookApi,
                    playlist = playlist,
                    snackbarHostState = snackbarHostState,
                    showPlaylistPicker = showPlaylistPicker,
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(playlistLabel(playlist))
    }
}
