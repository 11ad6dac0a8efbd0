/*
 * Shows one playlist's books and recommendation notes, with dialogs to add catalog books or a
 * free-form note. PlaylistDetailScreen holds the PlaylistsViewModel: it loads the playlist,
 * collects its detail state, and maps every user action to a model call.
 * PlaylistDetailScreenContent and the dialogs are stateless apart from small remembered UI flags,
 * so previews can drive them with plain values. The catalog dialog reports each add back through a
 * result callback, which clears that row's progress spinner.
 */
package com.draroren.librarian.ui.screens.playlists

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.remote.dto.PlaylistItemDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.PlaylistNote
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold

/**
 * A short alias for the object that holds the shared slot lambdas used throughout this file.
 */
private typealias DetailSingletons = ComposableSingletonsPlaylistDetailScreenKt

/** Books and notes of one playlist; add books from the catalog or a note, remove them, mark read. */
@Composable
fun PlaylistDetailScreen(
    playlistId: Int,
    model: PlaylistsViewModel,
    onBack: () -> Unit,
    onBookClick: (Int) -> Unit,
) {
    // Each new detail state from the model recomposes the screen.
    val state by model.detailState.collectAsState()
    // Keyed on playlistId, so the load runs once per playlist id and not on every recomposition.
    LaunchedEffect(playlistId) { model.loadPlaylistDetail(playlistId) }
    // The dialog visibility flags live only in this composition and are not kept in the model.
    var showCatalog by remember { mutableStateOf(false) }
    var showNote by remember { mutableStateOf(false) }

    // The title stays empty until the playlist has loaded.
    PlaylistDetailScreenContent(
        state.playlist?.name.orEmpty(),
        playlistId,
        state,
        onBack,
        onBookClick,
        onRemoveItem = { bookId -> model.removeBookFromPlaylist(playlistId, bookId) },
        onToggleRead = model::toggleItemRead,
        onRemoveNote = { noteId -> model.removeNoteFromPlaylist(playlistId, noteId) },
        onAddBooks = { showCatalog = true },
        onAddNote = { showNote = true },
    )

    if (showCatalog) {
        // A book is added by its apiId when it has one, and by its local id otherwise. Dismissing
        // the dialog also clears the model's search, so reopening it starts with no query.
        AddFromCatalogDialog(
            state.catalogSearchQuery,
            state.catalogSearchResults,
            state.isCatalogSearchLoading,
            model::updateCatalogSearchQuery,
            { book, onResult -> model.addApiBookToPlaylist(playlistId, book.apiId ?: book.id, onResult) },
            { showCatalog = false; model.clearCatalogSearch() },
        )
    }
    if (showNote) {
        // The dialog closes as soon as the add is requested and does not wait for any result.
        AddNoteToPlaylistDialog(
            { title, author, note -> model.addNoteToPlaylist(playlistId, title, author, note); showNote = false },
            { showNote = false },
        )
    }
}

/**
 * Takes all data and actions as parameters; only onRemoveItem among the callbacks lacks a default.
 */
@Composable
fun PlaylistDetailScreenContent(
    playlistLabel: String,
    playlistId: Int,
    state: PlaylistDetailUiState,
    onBack: () -> Unit,
    onBookClick: (Int) -> Unit,
    onRemoveItem: (Int) -> Unit,
    onToggleRead: (PlaylistItemDto) -> Unit = {},
    onRemoveNote: (String) -> Unit = {},
    onAddBooks: () -> Unit = {},
    onAddNote: () -> Unit = {},
) {
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(playlistLabel) },
                navigationIcon = { IconButton(onClick = onBack, content = DetailSingletons.backIcon) },
                actions = {
                    IconButton(onClick = onAddNote, content = DetailSingletons.addNoteIcon)
                    IconButton(onClick = onAddBooks, content = DetailSingletons.addBooksIcon)
                },
            )
        },
    ) { paddingValues ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // The spinner is a list row of its own, so rows already loaded still show beneath it.
            if (state.isLoading) item { CircularProgressIndicator(modifier = Modifier.padding(16.dp)) }
            state.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) } }
            // The "book_" and "note_" prefixes keep book keys and note keys distinct within one
            // LazyColumn, which requires every key to be unique.
            items(state.items, key = { "book_${it.id}" }) { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The new checked value is ignored; the model is given the whole item and
                    // decides the toggled state.
                    Checkbox(checked = item.isRead, onCheckedChange = { onToggleRead(item) })
                    // Removing and opening use bookId, not the playlist item id, and both click
                    // and long press open the book.
                    PlaylistBookItem(
                        item = item,
                        onRemove = { onRemoveItem(item.bookId) },
                        onLongPress = { onBookClick(item.bookId) },
                        onClick = { onBookClick(item.bookId) },
                    )
                }
                HorizontalDivider()
            }
            items(state.notes, key = { "note_${it.id}" }) { note ->
                PlaylistNoteItem(note, onRemove = { onRemoveNote(note.id) })
                HorizontalDivider()
            }
        }
    }
}

/**
 * combinedClickable is an experimental foundation API, so it needs an opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PlaylistBookItem(
    item: PlaylistItemDto,
    onRemove: () -> Unit,
    onLongPress: () -> Unit,
    onClick: () -> Unit = {},
) {
    // The padding comes after the clickable, so the padded edge also takes clicks.
    Row(
        modifier = Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongPress).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the leftover width, which keeps the remove button at the row's
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(item.title, style = MaterialTheme.typography.bodyLarge)
            item.author?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        IconButton(onClick = onRemove, content = DetailSingletons.removeBookIcon)
    }
}

@Composable
private fun PlaylistNoteItem(note: PlaylistNote, onRemove: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // Calls the shared lambda directly to draw the badge above the title.
            DetailSingletons.recommendationLabelText()
            Text(note.title, style = MaterialTheme.typography.bodyLarge)
            note.author?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            note.note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        IconButton(onClick = onRemove, content = DetailSingletons.removeRecommendationIcon)
    }
}

@Composable
fun AddNoteToPlaylistDialog(
    onAdd: (title: String, author: String?, note: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The fields reset each time the dialog leaves composition, so every opening starts blank.
    var title by remember { mutableStateOf("") }
    var author by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // On confirm, a blank title does nothing. Only the title is trimmed, and a blank author or
    // note becomes null. For example, " Dune " becomes "Dune", an author of "  " becomes null, and
    // " X " stays untrimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = DetailSingletons.addRecommendationTitleText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = title, onValueChange = { title = it }, label = DetailSingletons.titleLabelText, singleLine = true)
                OutlinedTextField(value = author, onValueChange = { author = it }, label = DetailSingletons.authorLabelText, singleLine = true)
                OutlinedTextField(value = note, onValueChange = { note = it }, label = DetailSingletons.noteLabelText)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (title.isNotBlank()) onAdd(title.trim(), author.ifBlank { null }, note.ifBlank { null }) },
                content = DetailSingletons.addText,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = DetailSingletons.cancelText) },
    )
}

@Composable
fun AddFromCatalogDialog(
    searchQuery: String,
    searchResults: List<Book>,
    isLoading: Boolean,
    onQueryChange: (String) -> Unit,
    onAddBook: (Book, (Boolean) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds at most one book id being added, so a later click replaces the earlier one.
    var addingBookId by remember { mutableStateOf<Int?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = DetailSingletons.addFromCatalogText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The query is owned by the caller; every keystroke goes out through
                // onQueryChange.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = onQueryChange,
                    placeholder = DetailSingletons.searchHintText,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (isLoading) CircularProgressIndicator()
                // Caps the result list at 360.dp so a long list scrolls inside the dialog.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // Keys are book ids, so search results must not contain duplicate ids.
                    items(searchResults, key = { it.id }) { book ->
                        CatalogSearchResultRow(book, addingBookId == book.id) {
                            // The id is set before the add call so the spinner appears at once.
                            // The callback clears it whatever the Boolean result is.
                            addingBookId = book.id
                            onAddBook(book) { addingBookId = null }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = DetailSingletons.closeText) },
    )
}

@Composable
fun CatalogSearchResultRow(book: Book, isAdding: Boolean, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(book.title, style = MaterialTheme.typography.bodyLarge)
            book.author?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        // While an add is pending, the spinner replaces the button, so the row cannot be clicked
        // again.
        if (isAdding) {
            CircularProgressIndicator()
        } else {
            IconButton(onClick = onClick, content = DetailSingletons.addToPlaylistIcon)
        }
    }
}
