/*
 * Shows one backend's books as a searchable, paged list in which each row offers an add button or,
 * once the book is added, its download state. All data comes from the view model's state flows
 * collected at the top. The search field, retry, load-more and add actions call back into the view
 * model, and its new values recompose the screen. A first load starts only when the view model
 * holds no books, so a listing it kept is shown unchanged.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.backend.ThirdPartyBook
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.components.AudiobookDownloadButton
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold

/**
 * Shorter name for the holder of the fixed content reused below: icons, hint and button texts, and
 * the loading and empty views.
 */
private typealias TpSingletons = ComposableSingletonsThirdPartyBrowseScreen

/** Pages through a third-party library; each row adds its book to the local library by downloading it. */
@Composable
fun ThirdPartyBrowseScreen(
    backendId: String,
    navController: NavController,
    viewModel: ThirdPartyBrowseViewModel,
) {
    val books by viewModel.books.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    // Kept as the State object rather than read through by, so it can be handed to the row content
    // without the remember below being keyed on the added-books map.
    val addedBooksState = viewModel.addedBooks.collectAsState()
    // Keyed on backendId, so it runs on first entry and again when the id changes. The emptiness
    // check skips the load while the view model still holds a listing, such as after navigating
    // back here.
    LaunchedEffect(backendId) { if (viewModel.books.value.isEmpty()) viewModel.loadBooks() }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(viewModel.backendDisplayName) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = TpSingletons.backIcon) },
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Each edit goes to setSearchQuery, which stores the query and restarts the listing
            // from page 0. The clear button appears only for a non-empty query and does the same
            // with an empty string.
            OutlinedTextField(
                value = query,
                onValueChange = viewModel::setSearchQuery,
                placeholder = TpSingletons.searchHintText,
                leadingIcon = TpSingletons.searchLeadingIcon,
                trailingIcon = if (query.isNotEmpty()) {
                    { IconButton(onClick = { viewModel.setSearchQuery("") }, content = TpSingletons.clearIcon) }
                } else null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // The cases are checked in order, so an error replaces the list only when there are no
            // books. With books already shown, as after a failed load-more, the else branch shows
            // the error above them instead.
            when {
                error != null && books.isEmpty() -> Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                    OutlinedButton(onClick = { viewModel.loadBooks() }, content = TpSingletons.retryText)
                }
                // The spinner only covers the empty state; while a further page loads, the list
                // stays and the load-more button is disabled.
                isLoading && books.isEmpty() -> TpSingletons.loadingContent()
                books.isEmpty() -> TpSingletons.noBooksContent()
                else -> {
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
                    val itemContent = remember(books, viewModel) { ThirdPartyBookItemContent(books, viewModel, addedBooksState) }
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Rows are keyed by the third-party book id, so ids must be unique across
                        // all appended pages.
                        items(books.size, key = { books[it].id }) { index -> itemContent(this, index) }
                        // hasMore turns false once a page comes back empty, so the button
                        // disappears after the first empty page.
                        if (hasMore) {
                            item {
                                OutlinedButton(
                                    onClick = { viewModel.loadBooks(append = true) },
                                    enabled = !isLoading,
                                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                                    content = TpSingletons.loadMoreContent,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Title, author and duration of one book; the add button turns into the added state and its download. */
@Composable
fun ThirdPartyBookRow(
    book: ThirdPartyBook,
    isAdded: Book? = null,
    onAdd: () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(book.title, style = MaterialTheme.typography.titleSmall)
            Text(book.author, style = MaterialTheme.typography.bodySmall)
            // A duration of zero or less hides this line. Seconds are dropped: 5430 seconds gives
            // 5430/3600 = 1 and 1830/60 = 30, shown as 1h 30m.
            if (book.durationSeconds > 0) {
                Text(
                    "${book.durationSeconds / 3600}h ${(book.durationSeconds % 3600) / 60}m",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // isAdded holds the local book created by the add, not a flag. Any non-null value switches
        // the row to the check mark and that book's download control.
        if (isAdded != null) {
            Text("✓", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            // The added book's download: progress, pause/resume, retry.
            AudiobookDownloadButton(book = isAdded)
        } else {
            IconButton(onClick = onAdd, content = TpSingletons.addToLibraryIcon)
        }
    }
}
