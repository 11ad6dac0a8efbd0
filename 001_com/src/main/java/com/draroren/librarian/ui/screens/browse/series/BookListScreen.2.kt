package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.tooling.preview.Preview
import com.draroren.librarian.data.remote.dto.PlaylistDto
import com.draroren.librarian.domain.auth.AuthState
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.AppSettings
import org.koin.compose.KoinApplication
import org.koin.dsl.koinConfiguration

/**
 * Runs BookListScreen with all its defaults inside a Koin application whose configuration declares
 * nothing.
 */
@Preview @Composable fun BookListScreenPreview() =
    KoinApplication(koinConfiguration { }) { BookListScreen() }

// Hands the current scroll position back to the view model when the screen leaves composition.
private fun DisposableEffectScope.BookListScreenOnDispose(viewModel: BookListViewModel, listState: LazyListState): DisposableEffectResult = onDispose {
            // Read at dispose time, so this is the last scroll position before the screen leaves.
            // Index and offset go together: index 12 with offset 40 means item 12 is first on
            // screen, scrolled 40 pixels past its top.
            viewModel.saveScrollPosition(
                firstVisibleItemIndex = listState.firstVisibleItemIndex,
                scrollOffset = listState.firstVisibleItemScrollOffset
            )
        }

// Accessors for the screen's state delegates.
private inline fun bookListUiStateOf(uiState: State<BookListUiState>): BookListUiState = uiState.value

/**
 * Settings can be null, so callers must handle their absence.
 */
private inline fun appSettingsOf(settings: State<AppSettings?>): AppSettings? = settings.value

private inline fun authStateOf(authState: State<AuthState>): AuthState = authState.value

private inline fun editBookOf(editBook: MutableState<Book?>): Book? = editBook.value

/**
 * Writing a MutableState makes every composable that reads it recompose; the setters below work
 * the same way.
 */
private inline fun setEditBook(editBook: MutableState<Book?>, value: Book?) {
    editBook.value = value
}

private inline fun tagBookOf(tagBook: MutableState<Book?>): Book? = tagBook.value

private inline fun setTagBook(tagBook: MutableState<Book?>, value: Book?) {
    tagBook.value = value
}

private inline fun contextMenuBookOf(contextMenuBook: MutableState<Book?>): Book? = contextMenuBook.value

private inline fun setContextMenuBook(contextMenuBook: MutableState<Book?>, value: Book?) {
    contextMenuBook.value = value
}

/**
 * This flag is kept apart from the picked book, so the two can be set separately.
 */
private inline fun showPlaylistPickerOf(showPlaylistPicker: MutableState<Boolean>): Boolean = showPlaylistPicker.value

private inline fun setShowPlaylistPicker(showPlaylistPicker: MutableState<Boolean>, value: Boolean) {
    showPlaylistPicker.value = value
}

private inline fun playlistPickerBookOf(playlistPickerBook: MutableState<Book?>): Book? = playlistPickerBook.value

private inline fun setPlaylistPickerBook(playlistPickerBook: MutableState<Book?>, value: Book?) {
    playlistPickerBook.value = value
}

private inline fun availablePlaylistsOf(availablePlaylists: MutableState<List<PlaylistDto>>): List<PlaylistDto> = availablePlaylists.value

private inline fun setAvailablePlaylists(availablePlaylists: MutableState<List<PlaylistDto>>, value: List<PlaylistDto>) {
    availablePlaylists.value = value
}

private inline fun isLoadingPlaylistsOf(isLoadingPlaylists: MutableState<Boolean>): Boolean = isLoadingPlaylists.value

private inline fun setIsLoadingPlaylists(isLoadingPlaylists: MutableState<Boolean>, value: Boolean) {
    isLoadingPlaylists.value = value
}

// Default callback that ignores the given text.
private fun bookListIgnoreText(value: String) = Unit

/**
 * Passes each edit of the search text straight to the view model, one call per change.
 */
private inline fun bookListSearchChanged(viewModel: BookListViewModel, query: String) = viewModel.updateSearchQuery(query)
