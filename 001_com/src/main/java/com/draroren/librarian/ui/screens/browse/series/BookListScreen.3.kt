package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController
import androidx.navigation.NavOptionsBuilder
import com.draroren.librarian.domain.model.selectRandomBook
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.library.LibraryViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onSortOrderSelected(
    bookListViewModel: BookListViewModel,
    sortOrder: BookSortOrder
) {
    bookListViewModel.updateSortOrder(sortOrder)
}

/**
 * launchSingleTop stops a second copy of a destination being pushed when it is already on top of
 * the back stack.
 */
private fun navigateSingleTop(navOptions: NavOptionsBuilder) {
    navOptions.launchSingleTop = true
}

/**
 * Every item calls onDismiss, so the menu closes whichever entry is chosen.
 */
@Composable
private fun ColumnScope.bookListOverflowMenuItems(
    uiState: State<BookListUiState>,
    settings: State<AppSettings>,
    navController: NavController,
    scope: CoroutineScope,
    libraryViewModel: LibraryViewModel,
    bookListViewModel: BookListViewModel,
    snackbarHostState: SnackbarHostState,
    onDismiss: () -> Unit
) {
    DropdownMenuItem(
        text = { Text("Random book") },
        onClick = {
            onDismiss()
            val book = selectRandomBook(
                uiState.value.books,
                settings.value.randomSeriesProgressionOnly
            )
            if (book != null) {
                // selectRandomBook gives null when no book qualifies, such as on an empty list,
                // and only a non-null result navigates.
                navController.navigate(
                    Screen.bookDetails(
                        bookId = book.id
                    )
                )
            } else {
                // showSnackbar suspends until the snackbar goes away, so it runs in a coroutine
                // instead of inside the click handler.
                scope.launch { snackbarHostState.showSnackbar("No books available") }
            }
        }
    )
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text("Queue all") },
        onClick = {
            onDismiss()
            uiState.value.books.forEach { book ->
                // Books without an API id are queued by their local id.
                val identifier = book.apiId ?: book.id
                // A blank cover URL is passed as null, so an empty string never reaches the queue.
                libraryViewModel.addApiBookToQueue(
                    apiId = identifier,
                    title = book.title,
                    author = book.author,
                    coverUrl = book.coverUrl.ifBlank { null }
                )
            }
            scope.launch {
                // The size is read when this coroutine runs, not when the loop above ran.
                snackbarHostState.showSnackbar("Added ${uiState.value.books.size} books to queue")
            }
        }
    )
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text("Refresh") },
        onClick = {
            bookListViewModel.refreshBooksInBackground()
            onDismiss()
        },
        leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = "Refresh series") }
    )
    HorizontalDivider()
}
