package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.components.landscapeCurveShape
import com.draroren.librarian.ui.theme.UiDimens
import com.draroren.librarian.ui.util.PullToRefreshWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun bookListRefreshableContent(
    paddingValues: PaddingValues,
    landscape: Boolean,
    tagOptions: List<String>,
    bookListViewModel: BookListViewModel,
    navController: NavController,
    scope: CoroutineScope,
    onOpenSettings: (Any?) -> Unit,
    listState: androidx.compose.foundation.lazy.LazyListState,
    uiState: androidx.compose.runtime.State<BookListUiState>,
    contextMenuBook: MutableState<Book?>,
    editBook: MutableState<Book?>,
    snackbarHostState: SnackbarHostState
) {
    PullToRefreshWrapper(
        isRefreshing = uiState.value.isRefreshing,
        onRefresh = remember(bookListViewModel) { { bookListViewModel.refreshBooksInBackground() } }
    ) {
        bookListScreenContent(
            paddingValues = paddingValues,
            landscape = landscape,
            tagOptions = tagOptions,
            bookListViewModel = bookListViewModel,
            navController = navController,
            scope = scope,
            onOpenSettings = onOpenSettings,
            listState = listState,
            uiState = uiState,
            contextMenuBook = contextMenuBook,
            editBook = editBook,
            snackbarHostState = snackbarHostState
        )
    }
}

@Composable
private fun bookListScreenContent(
    paddingValues: PaddingValues,
    landscape: Boolean,
    tagOptions: List<String>,
    bookListViewModel: BookListViewModel,
    navController: NavController,
    scope: CoroutineScope,
    onOpenSettings: (Any?) -> Unit,
    listState: androidx.compose.foundation.lazy.LazyListState,
    uiState: androidx.compose.runtime.State<BookListUiState>,
    contextMenuBook: MutableState<Book?>,
    editBook: MutableState<Book?>,
    snackbarHostState: SnackbarHostState
) {
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Box children draw in order, so this primary-coloured band sits behind the Surface below.
        // It shows wherever the curved clip leaves the Surface's corners open.
        Box(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxWidth()
                .height(UiDimens.headerUnderlayHeight(landscape))
                .background(MaterialTheme.colorScheme.primary)
        )
        // The Surface is clipped to the same shape it paints, so its content cannot draw past the
        // curve. The padding insets are consumed so nested content does not apply them a second
        // time.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .consumeWindowInsets(paddingValues)
                .clip(landscapeCurveShape(landscape)),
            shape = landscapeCurveShape(landscape),
            color = MaterialTheme.colorScheme.background,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp
        ) {
            bookListSurfaceContent(
                landscape = landscape,
                tagOptions = tagOptions,
                bookListViewModel = bookListViewModel,
                navController = navController,
                scope = scope,
                onOpenSettings = onOpenSettings,
                listState = listState,
                uiState = uiState,
                contextMenuBook = contextMenuBook,
                editBook = editBook,
                snackbarHostState = snackbarHostState
            )
        }
    }
}

private fun bookListEditSubmit(
    scope: CoroutineScope,
    pendingContributionsManager: PendingContributionsManager,
    book: Book,
    editBook: MutableState<Book?>,
    title: String,
    author: String,
    narrator: String,
    series: String,
    seriesNumber: String,
    description: String,
    genres: List<String>
) {
    scope.launch {
        bookListSubmitContribution(
            pendingContributionsManager = pendingContributionsManager,
            book = book,
            title = title,
            author = author,
            narrator = narrator,
            series = series,
            seriesNumber = seriesNumber,
            description = description,
            genres = genres
        )
    }
    // This runs right after the launch, not after the contribution is submitted, so the edit
    // dialog closes at once. The coroutine keeps the values that were passed in.
    editBook.value = null
}

private fun bookListUpdateTags(
    bookListViewModel: BookListViewModel,
    book: Book,
    tagScope: String,
    groupId: Int?,
    tags: List<String>
) {
    // The view model takes tags before scope and group, which is the reverse of this function's
    // parameter order.
    bookListViewModel.updateBookTags(book, tags, tagScope, groupId)
}

/**
 * This only records the book. The tag editor reads it from tagBook.
 */
private fun bookListSetTagBook(book: Book, tagBook: MutableState<Book?>) {
    tagBook.value = book
}

private fun bookListOpenPlaylistPicker(
    book: Book,
    scope: CoroutineScope,
    playlistPickerBook: MutableState<Book?>,
    showPlaylistPicker: MutableState<Boolean>,
    availablePlaylists: MutableState<List<PlaylistDto>>,
    isLoadingPlaylists: MutableState<Boolean>,
    bookApi: BookApi
) {
    playlistPickerBook.value = book
    showPlaylistPicker.value = true
    // Playlists are fetched only while none have been loaded yet.
    if (availablePlaylists.value.isEmpty()) {
        // This is set before the coroutine starts, so the picker, already shown above, opens in
        // its loading state rather than showing an empty list. If a load yields no playlists, the
        // next open fetches again.
        isLoadingPlaylists.value = true
        scope.launch {
            bookListLoadPlaylists(
                bookApi = bookApi,
                availablePlaylists = availablePlaylists,
                isLoadingPlaylists = isLoadingPlaylists
            )
        }
    }
}

@Composable
private fun bookListPlaylistPickerDismiss(showPlaylistPicker: MutableState<Boolean>) {
    TextButton(
        onClick = remember { { showPlaylistPicker.value = false } },
        content = { Text("Cancel") }
    )
}

private fun LazyListScope.bookListPlaylistItems(
    availablePlaylists: MutableState<List<PlaylistDto>>,
    scope: CoroutineScope,
    bookApi: BookApi,
    playlistPickerBook: MutableState<Book?>,
    snackbarHostState: SnackbarHostState,
    showPlaylistPicker: MutableState<Boolean>
) {
    // Every row shares the same picker book and dialog state, so a choice in any row acts on the
    // book set when the picker opened.
    items(availablePlaylists.value) { playlist ->
        bookListPlaylistItem(
            playlist = playlist,
            scope = scope,
            bookApi = bookApi,
            playlistPickerBook = playlistPickerBook,
            snackbarHostState = snackbarHostState,
            showPlaylistPicker = showPlaylistPicker
        )
    }
}
