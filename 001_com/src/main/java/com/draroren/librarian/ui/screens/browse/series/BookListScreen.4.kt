package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianOverflowMenu
import com.draroren.librarian.ui.components.SearchBar
import com.draroren.librarian.ui.components.SortButtonWithFilters
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.library.LibraryViewModel
import com.draroren.librarian.ui.theme.UiDimens
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun SearchIconComposable(modifier: Modifier) {
    Icon(Icons.Default.Search, contentDescription = null, modifier = modifier)
}

@Composable
private fun RowScope.topAppBarActions(
    bookListViewModel: BookListViewModel,
    tagOptions: List<String>,
    navController: NavController,
    uiState: State<BookListUiState>,
    settings: State<*>,
    scope: CoroutineScope,
    libraryViewModel: LibraryViewModel,
    snackbarHostState: SnackbarHostState,
) {
    // Remembering the click lambda keyed on the view model keeps the same instance across
    // recompositions, and a different view model gets a fresh lambda bound to it.
    IconButton(
        onClick =
            remember(bookListViewModel) {
                { bookListViewModel.toggleFavorite() }
            },
    ) {
        favoriteIcon(uiState)
    }
    IconButton(
        onClick =
            remember(bookListViewModel) {
                { bookListViewModel.setSearchVisible(true) }
            },
    ) { SearchIconComposable(modifier = Modifier) }
    SortButtonWithFilters(
        currentSort = bookListUiState(uiState).sortOrder,
        sortOptions = BookSortOrder.values().toList(),
        sortLabel =
            remember {
                { order: BookSortOrder -> sortOrderLabel(order) }
            },
        onSortSelected =
            remember(bookListViewModel) {
                { order: BookSortOrder -> onSortOrderSelected(bookListViewModel, order) }
            },
        tagOptions = tagOptions,
        filters = bookListUiState(uiState).filters,
        onFiltersChanged = remember(bookListViewModel) { bookListViewModel::updateFilters },
    )
    LibrarianOverflowMenu(
        onSettingsClick =
            remember(navController) {
                {
                    // Settings navigation applies settingsNavOptions to the builder; look-and-feel
                    // navigation below uses default options.
                    navController.navigate(Screen.Settings.route) {
                        settingsNavOptions(this)
                    }
                }
            },
        onLookAndFeelClick =
            remember(navController) {
                { navController.navigate(Screen.LookAndFeel.route) }
            },
        content = { onDismiss ->
            overflowMenuContent(
                uiState = uiState,
                settings = settings,
                navController = navController,
                scope = scope,
                libraryViewModel = libraryViewModel,
                bookListViewModel = bookListViewModel,
                snackbarHostState = snackbarHostState,
                columnScope = this,
                onDismiss = onDismiss,
            )
        },
    )
}

@Composable
fun bookListContent(
    showSearchBar: Boolean,
    bookListViewModel: BookListViewModel,
    landscape: Boolean,
    uiState: State<BookListUiState>,
    navController: NavController,
    tagOptions: List<String>,
    settings: State<*>,
    scope: CoroutineScope,
    libraryViewModel: LibraryViewModel,
    snackbarHostState: SnackbarHostState,
) {
    // While search is visible the search bar replaces the whole top app bar, so favorite, sort,
    // filter and overflow actions are unavailable until it is closed.
    if (showSearchBar) {
        SearchBar(
            query = bookListUiState(uiState).searchQuery,
            onQueryChange =
                remember(bookListViewModel) {
                    { query: String -> onSearchQueryChanged(bookListViewModel, query) }
                },
            onClose =
                remember(bookListViewModel) {
                    {
                        // Hiding the bar and clearing the query together means a reopened search
                        // bar starts empty, since it reads its text from searchQuery.
                        bookListViewModel.setSearchVisible(false)
                        bookListViewModel.updateSearchQuery("")
                    }
                },
            placeholder = stringResource("book_list_search_hint", bookListUiState(uiState).seriesName),
        )
    } else {
        ExpressivePrimaryTopAppBar(
            title = { titleContent(landscape = landscape, uiState = uiState) },
            modifier =
                if (landscape) {
                    // In landscape the bar is pinned to the landscape underlay height; portrait
                    // uses the bar's own height.
                    Modifier.height(UiDimens.underlayHeightLandscape)
                } else {
                    Modifier
                },
            navigationIcon = { navigationIconContent(navController = navController) },
            actions = {
                topAppBarActions(
                    bookListViewModel,
                    tagOptions,
                    navController,
                    uiState,
                    settings,
                    scope,
                    libraryViewModel,
                    snackbarHostState,
                )
            },
            shape =
                RoundedCornerShape(
                    bottomStart = UiDimens.curveRadius,
                    bottomEnd = UiDimens.curveRadius,
                ),
        )
    }
}

@Composable
fun bookListSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}

/**
 * Inline with no lambda parameters gains little, so the warning is suppressed; the call just
 * navigates to the book's details route by id.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun openBookDetails(
    navController: NavController,
    it: Book,
) = navController.navigate(Screen.bookDetails(bookId = it.id))

@Suppress("NOTHING_TO_INLINE")
private inline fun selectContextMenuBook(
    contextMenuBook: MutableState<Book?>,
    it: Book,
) = setContextMenuBook(contextMenuBook, it)

@Suppress("NOTHING_TO_INLINE")
private inline fun selectEditBook(
    editBook: MutableState<Book?>,
    it: Book,
) = setEditBook(editBook, it)

/**
 * Extension on CoroutineScope so the snackbar coroutine belongs to the caller's scope and is
 * cancelled with it.
 */
private fun CoroutineScope.showErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    onOpenSettings: suspend () -> Unit,
    error: String?,
) {
    // Runs in its own coroutine so the caller returns without waiting for the snackbar; error is
    // passed on even when null.
    launch {
        snackbarHostState.errorSnackbarAction(
            message = error,
            onOpenSettings = onOpenSettings,
        )
    }
}
