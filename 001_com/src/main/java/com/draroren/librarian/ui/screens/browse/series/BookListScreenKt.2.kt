package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.components.BookCollection
import com.draroren.librarian.ui.screens.browse.BrowseAppliedFilterChips
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.CoroutineScope

// Renders the body of the book list: applied filter chips, then a loading, empty or
// populated state, with the book collection and its callbacks wired to navigation,
// the context menu, the edit dialog and the error snackbar.
//
// Declared elsewhere in this file:
//   private fun openBook(navController: NavController, book: Book)
//   private fun showErrorSnackbar(scope: CoroutineScope, snackbarHostState: SnackbarHostState, onOpenSettings: (String) -> Unit, error: String)
@Composable
private fun BookListContent(
    landscape: Boolean,
    tagOptions: List<String>,
    bookListViewModel: BookListViewModel,
    navController: NavController,
    scope: CoroutineScope,
    onOpenSettings: (String) -> Unit,
    lazyListState: LazyListState,
    uiState: State<BookListUiState>,
    contextMenuBook: MutableState<Book?>,
    editBook: MutableState<Book?>,
    snackbarHostState: SnackbarHostState
) {
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Filter chips are only shown in portrait; landscape shows them elsewhere.
        if (!landscape && tagOptions.isNotEmpty()) {
            BrowseAppliedFilterChips(
                tagOptions = tagOptions,
                filters = uiState.value.filters,
                bookListViewModel::updateFilters
            )
        }

        when {
            // Loading is checked before emptiness, so an empty book list during a load shows the
            // spinner instead of the "no books found" message.
            uiState.value.isLoading -> {
                // weight(1f) fills the height left under the filter chips, so the spinner centres
                // in that space rather than in the whole screen.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }

            // Only reached once loading has finished, so an empty list here means the series
            // really has no books.
            uiState.value.books.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = stringResource("book_list_no_books_found"),
                            style = MaterialTheme.typography.headlineSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // The series name from the UI state is filled into the second message, so
                        // it names the series that came back empty.
                        Text(
                            text = stringResource(
                                "book_list_no_books_in_series",
                                uiState.value.seriesName
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            else -> {
                // The list state is passed in from the caller, so the scroll position is kept when
                // this branch leaves the composition during a reload.
                BookCollection(
                    uiState.value.books,
                    false,
                    onBookClick = { book ->
                        openBook(navController, book)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .then(
                            if (landscape) {
                                // The landscape padding is asymmetric: 8dp at the start and top,
                                // 16dp at the end. The bottom gap comes only from the vertical
                                // contentPadding.
                                Modifier.padding(start = 8.dp, top = 8.dp, end = 16.dp)
                            } else {
                                // Only horizontal padding is used here. The vertical 16dp is
                                // content padding, so items scroll through it instead of being
                                // clipped at the edge.
                                Modifier.padding(horizontal = 16.dp)
                            }
                        ),
                    onLongClick = { book ->
                        contextMenuBook.value = book
                    },
                    onEditClick = { book ->
                        editBook.value = book
                    },
                    onError = { error ->
                        showErrorSnackbar(scope, snackbarHostState, onOpenSettings, error)
                    },
                    contentPadding = PaddingValues(vertical = 16.dp),
                    listState = lazyListState
                )
            }
        }
    }
}
