package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavController
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.BookActionSheet
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.util.isLandscape
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun AuthorsByGenreScreen(
    navController: NavController,
    genreId: Int,
    genreName: String,
    authorsByGenreViewModel: AuthorsByGenreViewModel = koinInject(),
    genreDetailViewModel: GenreDetailViewModel = koinInject(),
    settingsManager: SettingsManager = koinInject()
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    val uiState by authorsByGenreViewModel.uiState.collectAsState()
    val booksUiState by genreDetailViewModel.booksUiState.collectAsState()
    val seriesUiState by genreDetailViewModel.seriesUiState.collectAsState()
    val settings by settingsManager.settings.collectAsState()
    val listState = rememberLazyListState()
    val landscape = isLandscape()

    // Tab state
    var selectedTab by remember { mutableStateOf(GenreDetailTab.BOOKS) }
    var longPressBook by remember { mutableStateOf<Book?>(null) }

    // Scroll state for each tab (grid and list separately)
    val booksGridState = rememberLazyGridState()
    val booksListState = rememberLazyListState()
    val seriesGridState = rememberLazyGridState()
    val seriesListState = rememberLazyListState()

    // Search bar visibility comes from the authors state
    val showSearchBar = uiState.isSearchVisible

    // Keyed on both id and name, so a change to either re-initializes both view models; the genre
    // detail model is given only the name.
    LaunchedEffect(genreId, genreName) {
        authorsByGenreViewModel.initialize(genreId, genreName)
        genreDetailViewModel.initialize(genreName)
    }

    // Restore saved tab selection
    LaunchedEffect(genreName) {
        val savedTabName = genreDetailViewModel.getSavedSelectedTab()
        val savedTab = GenreDetailTab.entries.find { it.name == savedTabName }
        if (savedTab != null) {
            selectedTab = savedTab
        }
    }

    // Restore scroll positions for all tab/mode combinations
    LaunchedEffect(Unit) {
        val (authorsIndex, authorsOffset) = authorsByGenreViewModel.getSavedScrollState()
        // A saved (0, 0) is where a fresh list already sits, so only a non-zero index or offset is
        // restored.
        if (authorsIndex > 0 || authorsOffset > 0) {
            listState.scrollToItem(authorsIndex, authorsOffset)
        }

        // Grid and list keep separate positions per tab, so each mode restores to its own place
        // when toggled.
        val (booksGridIndex, booksGridOffset) = genreDetailViewModel.getSavedBooksScrollState(true)
        if (booksGridIndex > 0 || booksGridOffset > 0) {
            booksGridState.scrollToItem(booksGridIndex, booksGridOffset)
        }
        val (booksListIndex, booksListOffset) = genreDetailViewModel.getSavedBooksScrollState(false)
        if (booksListIndex > 0 || booksListOffset > 0) {
            booksListState.scrollToItem(booksListIndex, booksListOffset)
        }
        val (seriesGridIndex, seriesGridOffset) = genreDetailViewModel.getSavedSeriesScrollState(true)
        if (seriesGridIndex > 0 || seriesGridOffset > 0) {
            seriesGridState.scrollToItem(seriesGridIndex, seriesGridOffset)
        }
        val (seriesListIndex, seriesListOffset) = genreDetailViewModel.getSavedSeriesScrollState(false)
        if (seriesListIndex > 0 || seriesListOffset > 0) {
            seriesListState.scrollToItem(seriesListIndex, seriesListOffset)
        }
    }

    // Save all scroll positions (authors + books/series tabs) when leaving the screen
    DisposableEffect(Unit) {
        // All four book/series states are saved whatever tab or mode is showing, so a tab or mode
        // not visible at dispose still keeps its last position.
        onDispose {
            authorsByGenreViewModel.saveScrollState(
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset
            )
            genreDetailViewModel.saveBooksScrollState(
                isGridMode = true,
                index = booksGridState.firstVisibleItemIndex,
                offset = booksGridState.firstVisibleItemScrollOffset
            )
            genreDetailViewModel.saveBooksScrollState(
                isGridMode = false,
                index = booksListState.firstVisibleItemIndex,
                offset = booksListState.firstVisibleItemScrollOffset
            )
            genreDetailViewModel.saveSeriesScrollState(
                isGridMode = true,
                index = seriesGridState.firstVisibleItemIndex,
                offset = seriesGridState.firstVisibleItemScrollOffset
            )
            genreDetailViewModel.saveSeriesScrollState(
                isGridMode = false,
                index = seriesListState.firstVisibleItemIndex,
                offset = seriesListState.firstVisibleItemScrollOffset
            )
        }
    }

    // Show error in snackbar
    LaunchedEffect(uiState.error) {
        // The snackbar is used only once authors are loaded. With an empty list the error is not
        // cleared here and stays in the state. showSnackbar suspends until the snackbar is
        // dismissed, so the error is cleared only afterwards.
        uiState.error?.let { error ->
            if (uiState.authors.isNotEmpty()) {
                snackbarHostState.showSnackbar(error)
                authorsByGenreViewModel.clearError()
            }
        }
    }

    // Report the last visible author index
    LaunchedEffect(listState) {
        snapshotFlow {
            // Null while the list has no visible items. snapshotFlow emits only when this index
            // changes, not on every scroll frame.
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
        }.collect { lastVisibleIndex ->
            authorsByGenreViewModel.updateVisibleIndex(lastVisibleIndex)
        }
    }

    // Handle scroll-to-letter after initial load completes
    LaunchedEffect(uiState.pendingScrollToLetter) {
        val letter = uiState.pendingScrollToLetter
        if (letter != null) {
            val index = uiState.authors.indexOfFirst { author ->
                val firstChar = author.name.firstOrNull()
                // '#' collects names whose first character is not a letter after uppercasing, such
                // as digits or punctuation. Empty names match neither branch.
                if (letter == '#') {
                    firstChar != null && !firstChar.uppercaseChar().isLetter()
                } else {
                    firstChar?.uppercaseChar() == letter
                }
            }
            // With no matching author the list stays put, but the request is still cleared below
            // so it is not retried.
            if (index >= 0) {
                listState.scrollToItem(index)
            }
            authorsByGenreViewModel.clearPendingScroll()
        }
    }

    AuthorsByGenreContent(
        uiState,
        booksUiState,
        seriesUiState,
        selectedTab,
        { tab ->
            selectedTab = tab
            // Persisted by enum name, which is matched back against the entries when the tab is
            // restored.
            genreDetailViewModel.setSelectedTab(tab.name)
        },
        listState,
        booksGridState,
        booksListState,
        seriesGridState,
        seriesListState,
        landscape,
        { navController.popBackStack() },
        { query -> authorsByGenreViewModel.updateSearchQuery(query) },
        // Close the search bar and clear the query
        {
            // Hiding the bar also empties the query, so a hidden search never keeps filtering the
            // authors.
            authorsByGenreViewModel.setSearchVisible(false)
            authorsByGenreViewModel.updateSearchQuery("")
        },
        { order -> authorsByGenreViewModel.setSortOrder(order) },
        { order -> genreDetailViewModel.setBooksSortOrder(order) },
        { order -> genreDetailViewModel.setSeriesSortOrder(order) },
        { genreDetailViewModel.toggleBooksViewMode() },
        { genreDetailViewModel.toggleSeriesViewMode() },
        { genreDetailViewModel.loadMoreBooks() },
        { genreDetailViewModel.loadMoreSeries() },
        { authorsByGenreViewModel.refreshAuthors() },
        { genreDetailViewModel.refreshBooks() },
        { book -> longPressBook = book },
        {
            // Launched in the composition scope, so it is cancelled if the screen leaves
            // composition before it finishes.
            coroutineScope.launch {
                authorsByGenreViewModel.openRandomAuthor(navController, snackbarHostState, settings)
            }
        },
        { author ->
            navController.navigate(
                Screen.BooksByAuthorTitle(
                    authorName = author.name,
                    genreId = genreId,
                    genreName = genreName,
                    totalCount = author.bookCount
                )
            )
        },
        { bookId ->
            navController.navigate(Screen.BookDetail(bookId = bookId))
        },
        { series ->
            navController.navigate(Screen.SeriesByGenreBooks(
                genreId = genreId,
                seriesName = series.name
            ))
        },
        { filter -> genreDetailViewModel.toggleBookFilter(filter) },
        { filter -> genreDetailViewModel.toggleSeriesFilter(filter) },
        {
            navController.navigate(Screen.Settings.route) {
                // Stops repeated taps from stacking several Settings entries on the back stack.
                launchSingleTop = true
            }
        },
        { navController.navigate(Screen.LookAndFeel.route) },
        { letter -> authorsByGenreViewModel.scrollToLetter(letter) },
        snackbarHostState,
        showSearchBar,
        { visible -> authorsByGenreViewModel.setSearchVisible(visible) }
    )

    // The sheet stays shown while a book is held; dismissing it clears the held book.
    longPressBook?.let { book ->
        BookActionSheet(
            book = book,
            isRead = book.isRead(),
            onDismiss = { longPressBook = null },
            onToggleRead = { genreDetailViewModel.toggleRead(book) },
            onRemoveBlocked = genreDetailViewModel::removeBlockedBook
        )
    }
}
