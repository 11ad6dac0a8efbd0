/*
 * Shows a screen for splitting one book into several by its audio files. The screen builds a view
 * model for the given id, collects its state, and renders a spinner, an empty or error message, or
 * a list of group cards with a confirm button. Loading starts once for each view model instance.
 * The view model is cleared when the screen leaves composition. The screen calls onDone when the
 * state first holds the books the split produced.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.local.LocalLibraryCombiner
import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/**
 * Split route: the book's audio files in suggested groups; titles can be edited and files moved
 * between neighbouring groups before the split is confirmed. [onDone] runs once the split
 * produced its books.
 */
@Composable
fun SplitBookScreen(
    bookId: Int,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val bookRepository: BookRepository = koinInject()
    val localLibraryCombiner: LocalLibraryCombiner = koinInject()
    // Keyed on bookId, so a new view model is built only when the id changes and the same instance
    // is reused across recompositions.
    val viewModel = remember(bookId) { SplitBookViewModel(bookId, bookRepository, localLibraryCombiner) }
    val uiState = viewModel.uiState.collectAsState()
    val state = uiState.value

    // Keyed on the view model instance, so load runs once for each instance rather than on every
    // recomposition.
    LaunchedEffect(viewModel) { viewModel.load() }
    // Runs onCleared when the screen leaves composition or the view model key changes, so the old
    // instance is released before a replacement takes over.
    DisposableEffect(viewModel) { onDispose { viewModel.onCleared() } }
    // Keyed on splitBooks, so onDone fires when the value changes to non-null and does not fire
    // again while the same result stays in state.
    LaunchedEffect(state.splitBooks) { if (state.splitBooks != null) onDone() }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(state.book?.title ?: stringResource("split_book_title")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("a11y_navigate_up"))
                    }
                },
                actions = {
                    IconButton(onClick = viewModel::addEmptyGroup, enabled = !state.isSubmitting) {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            when {
                // Submitting shows the same spinner as loading and replaces the whole list, which
                // also hides the confirm button until the state changes.
                state.isLoading || state.isSubmitting ->
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                // With no groups, an error text is shown in place of the generic empty message
                // when one is present.
                state.groups.isEmpty() -> Text(
                    text = state.error ?: stringResource("library_empty_no_books_found"),
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                )
                else -> Column(modifier = Modifier.fillMaxSize()) {
                    // When groups exist, an error appears above the list instead of replacing it.
                    state.error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(12.dp))
                    }
                    // The group list, view model and state holder are passed in, and the result is
                    // called with the lazy item scope and each index to draw one group.
                    val itemContent = SplitBookItemContent(state.groups, viewModel, uiState)
                    // weight(1f) gives the list the space left in the column, so the confirm
                    // button stays visible below it.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        items(state.groups.size) { index -> itemContent(this, index) }
                    }
                    Button(
                        onClick = viewModel::confirmSplit,
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                    ) {
                        Text(stringResource("split_book_confirm"))
                    }
                }
            }
        }
    }
}

/** One future book of the split: its editable title and its files, each movable up or down a group. */
@Composable
internal fun SplitGroupCard(
    groupIndex: Int,
    groupCount: Int,
    group: SplitGroupUi,
    onTitleChange: (String) -> Unit,
    onMoveFileUp: (AudioFileInfo) -> Unit,
    onMoveFileDown: (AudioFileInfo) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The field shows group.title and only reports edits, so the text changes only once
            // the caller's state is updated.
            OutlinedTextField(
                value = group.title,
                onValueChange = onTitleChange,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            group.files.forEach { file ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(file.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // For the first group, with groupIndex 0, moving up is disabled because no
                    // group exists above it.
                    IconButton(onClick = { onMoveFileUp(file) }, enabled = groupIndex > 0) {
                        Icon(Icons.Default.KeyboardArrowUp, contentDescription = null)
                    }
                    // With groupCount 3, the last group has groupIndex 2, and 2 < 2 is false, so
                    // moving down is disabled there.
                    IconButton(onClick = { onMoveFileDown(file) }, enabled = groupIndex < groupCount - 1) {
                        Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
                    }
                }
            }
        }
    }
}
