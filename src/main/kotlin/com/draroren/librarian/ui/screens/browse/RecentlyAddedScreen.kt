/*
 * Shows the recently added books held by BrowseViewModel as a grid or a list, with
 * pull-to-refresh, paging and a long-press action sheet. The screen keeps no book data of its own.
 * It renders the collected view-model state and passes each user action back to the view model. A
 * lazy grid state and a lazy list state are both remembered on every composition. The current view
 * mode picks which of them gets keyboard navigation and drag scrolling. The long-pressed book
 * lives in local state, and a non-null value shows the action sheet over the scaffold.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.components.BookActionSheet
import com.draroren.librarian.ui.components.BookCollection
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.GridListToggle
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.util.PullToRefreshWrapper
import com.draroren.librarian.ui.util.RegisterKeyboardListNavigation
import com.draroren.librarian.ui.util.desktopDragScroll
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/**
 * Full list of recently added books, with pull-to-refresh, grid/list toggle,
 * pagination, and long-press actions.
 *
 * @param navController Navigation controller.
 * @param browseViewModel Browse ViewModel.
 */
@Composable
fun RecentlyAddedScreen(
    navController: NavController,
    browseViewModel: BrowseViewModel = koinInject(),
) {
    // Recomposes the screen on every emission of the view-model state.
    val uiState by browseViewModel.uiState.collectAsState()
    // Survives recomposition. Null means no action sheet is shown, and dismissing the sheet sets
    // it back to null.
    var longPressBook by remember { mutableStateOf<Book?>(null) }
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text("Recently Added") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    GridListToggle(
                        isGridView = uiState.isRecentBooksGridView,
                        onToggle = { browseViewModel.toggleRecentBooksViewMode() },
                    )
                },
            )
        },
    ) { paddingValues ->
        PullToRefreshWrapper(
            isRefreshing = uiState.isRefreshing,
            onRefresh = { browseViewModel.refreshRecentBooksInBackground() },
        ) {
            // Both states are created in either mode, so each keeps its scroll position while the
            // other layout is shown.
            val gridState = rememberLazyGridState()
            val listState = rememberLazyListState()

            // Keyboard navigation is registered on the state of the layout on screen, using the
            // same mode check as the drag-scroll modifier below.
            if (uiState.isRecentBooksGridView) {
                RegisterKeyboardListNavigation(gridState, Orientation.Vertical)
            } else {
                RegisterKeyboardListNavigation(listState, Orientation.Vertical)
            }

            // Gets hasMore and both loading flags alongside onLoadMore, so paging requests come
            // from the collection itself.
            BookCollection(
                books = uiState.recentBooks,
                isGrid = uiState.isRecentBooksGridView,
                onBookClick = { navController.navigate(Screen.bookDetails(bookId = it.id)) },
                modifier = Modifier
                    .padding(paddingValues)
                    .let {
                        // Drag scrolling is bound to the same state as the visible layout.
                        if (uiState.isRecentBooksGridView) {
                            it.desktopDragScroll(gridState, Orientation.Vertical)
                        } else {
                            it.desktopDragScroll(listState, Orientation.Vertical)
                        }
                    },
                onBookLongClick = { longPressBook = it },
                hasMore = uiState.hasMoreRecentBooks,
                isLoading = uiState.isLoading,
                isLoadingMore = uiState.isLoadingMoreRecentBooks,
                onLoadMore = { browseViewModel.loadMoreRecentBooks() },
                gridState = gridState,
                listState = listState,
            )
        }
    }

    // The sheet acts on the book captured at long press. Read toggling and block removal both go
    // to the view model.
    longPressBook?.let { book ->
        BookActionSheet(
            book = book,
            isRead = book.isRead,
            onDismiss = { longPressBook = null },
            onToggleRead = { browseViewModel.toggleRead(book) },
            onBlocked = browseViewModel::removeBlockedBook,
        )
    }
}

/**
 * Composable slot lambdas that look up the title and the back label by string key.
 */
private val recentlyAddedTitle: @Composable () -> Unit = { Text(stringResource("recently_added")) }
private val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back")) }
