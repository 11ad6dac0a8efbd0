/*
 * Sends a book to a server playlist, shows a snackbar with the result, then hides the picker
 * dialog by clearing the caller's shared boolean state.
 */
package com.draroren.librarian.ui.screens.details

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.AddBookToPlaylistRequest
import com.draroren.librarian.data.remote.dto.PlaylistDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString

suspend fun addBookToPlaylistEffect(
    book: Book,
    snackbarHostState: SnackbarHostState,
    bookApi: BookApi,
    playlist: PlaylistDto,
    showPlaylistPickerDialog: MutableState<Boolean>,
) {
    val remoteId = book.apiId
    // Without a remote id the API cannot be called, so the user gets a message and the dialog
    // still closes.
    if (remoteId == null) {
        snackbarHostState.showSnackbar(getString("book_details_only_matched_playlists"))
        showPlaylistPickerDialog.value = false
        return
    }
    // If this call throws, the snackbar and dialog close below are skipped.
    bookApi.addBookToPlaylist(
        playlist.id,
        AddBookToPlaylistRequest(remoteId),
    )
    snackbarHostState.showSnackbar(
        getString("book_details_added_to_playlist_fmt", playlist.name),
    )
    showPlaylistPickerDialog.value = false
}
