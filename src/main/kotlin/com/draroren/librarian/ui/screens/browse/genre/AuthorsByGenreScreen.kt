/*
 * Shows a genre's books, series and authors under three tabs, with the authors tab paged,
 * searchable, sortable and able to jump to an initial letter. AuthorsByGenreScreen gets two view
 * models and the settings manager through Koin, collects their flows, and hands plain state and
 * callbacks to AuthorsByGenreContent, which builds the scaffold, the top bar and
 * GenreTabsColumnContent. Side effects stay in the screen: it initialises both view models for
 * each genre, restores the saved tab and five scroll positions on entry, and saves those positions
 * on dispose. It also pages authors near the end of the list and turns a pending letter into a
 * scroll. The selected tab and the long-pressed book live in local Compose state, and every other
 * change goes back to the view models through the callbacks.
 */
package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavOptionsBuilder
import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.GenreSeriesItemDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.AuthorCard
import com.draroren.librarian.ui.components.BookActionSheet
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.FastScrollListContent
import com.draroren.librarian.ui.components.GridListToggle
import com.draroren.librarian.ui.components.LibrarianOverflowMenu
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.SearchBar
import com.draroren.librarian.ui.components.SortButtonWithFilters
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption
import com.draroren.librarian.ui.screens.browse.BrowseFilterRow
import com.draroren.librarian.ui.util.PullToRefreshWrapper
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.isLandscape
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Entry composable for a genre that connects the view models to AuthorsByGenreContent and runs the
 * effects that restore and persist tab and scroll state. The lazy states are created here rather
 * than in the content, so the same objects can be scrolled on restore and read on dispose.
 */
@Composable
fun AuthorsByGenreScreen(
    navController: NavController,
    genreId: Int,
    genreName: String,
    authorsByGenreViewModel: AuthorsByGenreViewModel = koinInject(),
    genreDetailViewModel: GenreDetailViewModel = koinInject(),
    settingsManager: SettingsManager = koinInject()
) {
    // Remembered so the same host, and any snackbar it is showing, survives recomposition. The
    // error effect and the random-author fallback both show their messages on it.
    val snackbarHostState = remember { SnackbarHostState() }
    // This scope is tied to the composition and is used from the random-author click, which is
    // neither a composable nor an effect and so cannot suspend by itself.
    val coroutineScope = rememberCoroutineScope()
    // Each of these is a delegated State, so reads inside the effects and callbacks below see the
    // latest value rather than one taken when the lambda was built.
    val uiState by authorsByGenreViewModel.uiState.collectAsState()
    val booksUiState by genreDetailViewModel.booksUiState.collectAsState()
    val seriesUiState by genreDetailViewModel.seriesUiState.collectAsState()
    val settings by settingsManager.settings.collectAsState()
    // Scroll state of the authors list; the books and series states are created below.
    val listState = rememberLazyListState()
    val landscape = isLandscape()

    // Tab state
    var selectedTab by remember { mutableStateOf(GenreDetailTab.BOOKS) }
    // Book whose action sheet is open, or null when no sheet is shown. A long press in the books
    // tab sets it and dismissing the sheet clears it.
    var longPressBook by remember { mutableStateOf<Book?>(null) }

    // Scroll state for each tab (grid and list separately)
    val booksGridState = rememberLazyGridState()
    // Grid and list keep separate states for each tab, so each layout keeps its own position when
    // the view mode is switched.
    val booksListState = rememberLazyListState()
    val seriesGridState = rememberLazyGridState()
    val seriesListState = rememberLazyListState()

    // Search bar visibility comes from the authors state
    val showSearchBar = uiState.isSearchVisible

    // Re-runs when the genre changes, so opening another genre in the same composition reloads
    // both view models. The genre detail view model receives only the name.
    LaunchedEffect(genreId, genreName) {
        authorsByGenreViewModel.initialize(genreId, genreName)
        genreDetailViewModel.initialize(genreName)
    }

    // Restore saved tab selection
    LaunchedEffect(genreName) {
        // Runs again when the genre name changes. If the saved name matches no GenreDetailTab
        // entry, or nothing was saved, the current tab (BOOKS at first) stays. Because the tab is
        // stored by enum name, renaming an entry drops earlier saved selections.
        val savedTabName = genreDetailViewModel.getSavedSelectedTab()
        val savedTab = GenreDetailTab.entries.find { it.name == savedTabName }
        if (savedTab != null) {
            selectedTab = savedTab
        }
    }

    // Restore scroll positions for all tab/mode combinations
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition. A saved pair of (0, 0) is skipped
        // because a fresh list already sits at the top; a saved (12, 40), for example, scrolls to
        // item 12 moved 40 px into it.
        val (authorsIndex, authorsOffset) = authorsByGenreViewModel.getSavedScrollState()
        if (authorsIndex > 0 || authorsOffset > 0) {
            listState.scrollToItem(authorsIndex, authorsOffset)
        }

        // The Boolean chooses the view mode: true reads the grid position and false the list
        // position, matching the saves in the dispose block.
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
        // Runs when the screen leaves composition. All five positions are saved whatever tab or
        // view mode is showing, so each layout can return to where it was.
        onDispose {
            authorsByGenreViewModel.saveScrollState(
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset
            )
            // Books and series each save their grid and list positions under their own isGridView
            // flag.
            genreDetailViewModel.saveBooksScrollState(
                isGridView = true,
                index = booksGridState.firstVisibleItemIndex,
                offset = booksGridState.firstVisibleItemScrollOffset
            )
            genreDetailViewModel.saveBooksScrollState(
                isGridView = false,
                index = booksListState.firstVisibleItemIndex,
                offset = booksListState.firstVisibleItemScrollOffset
            )
            genreDetailViewModel.saveSeriesScrollState(
                isGridView = true,
                index = seriesGridState.firstVisibleItemIndex,
                offset = seriesGridState.firstVisibleItemScrollOffset
            )
            genreDetailViewModel.saveSeriesScrollState(
                isGridView = false,
                index = seriesListState.firstVisibleItemIndex,
                offset = seriesListState.firstVisibleItemScrollOffset
            )
        }
    }

    // Show error in snackbar
    LaunchedEffect(uiState.error) {
        // Keyed on the error value, so the same message is not shown again until it has been
        // cleared. While no authors are loaded the error stays in place, because the empty-state
        // text in GenreTabsColumnContent shows it instead of a snackbar.
        uiState.error?.let { error ->
            if (uiState.authors.isNotEmpty()) {
                snackbarHostState.showSnackbar(error)
                // showSnackbar suspends until the snackbar is dismissed or times out, so the error
                // is cleared only after that. If a new error arrives first, this coroutine is
                // cancelled and the effect starts again with the new key.
                authorsByGenreViewModel.clearError()
            }
        }
    }

    // Report the last visible author index
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the last visible index changes, not on every scroll frame.
        // The index counts every item in the lazy list, footer items included.
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
        }.collect { lastVisibleIndex ->
            // Near the end of the loaded authors the next page is requested.
            if (lastVisibleIndex != null && lastVisibleIndex >= uiState.authors.size - 5) {
                // With 40 authors loaded the threshold is 35, so showing item 35 or later requests
                // the next page. With no authors the threshold is -5 and any visible item triggers
                // a request. Each further change of index past the threshold calls again.
                authorsByGenreViewModel.loadMoreAuthors()
            }
        }
    }

    // Handle scroll-to-letter after initial load completes
    LaunchedEffect(uiState.pendingScrollToLetter) {
        // The view model sets this after a letter jump. The search runs over the loaded authors in
        // order, and the position it finds is used directly as the list item index.
        val letter = uiState.pendingScrollToLetter
        if (letter != null) {
            val index = uiState.authors.indexOfFirst { author ->
                val firstChar = author.name.firstOrNull()
                // '#' stands for names that start with anything other than a letter, such as a
                // digit or punctuation. '9 Lives' matches and an empty name does not.
                if (letter == '#') {
                    firstChar != null && !firstChar.uppercaseChar().isLetter()
                } else {
                    // Other letters are compared with the upper-cased first character, so 'anna'
                    // matches 'A'. The pending letter itself is compared as given.
                    firstChar?.uppercaseChar() == letter
                }
            }
            if (index >= 0) {
                listState.scrollToItem(index)
            }
            // Cleared whether or not an author matched, so each request is handled once.
            authorsByGenreViewModel.clearPendingScroll()
        }
    }

    // The arguments are positional, so their order must follow the parameter list of
    // AuthorsByGenreContent. Many neighbouring parameters share a type, such as the () -> Unit
    // callbacks and the lazy states, so a swap still compiles but connects the wrong action.
    AuthorsByGenreContent(
        uiState,
        booksUiState,
        seriesUiState,
        selectedTab,
        { tab ->
            selectedTab = tab
            // Saved by enum name, which is the form the restore effect looks up.
            genreDetailViewModel.saveSelectedTab(tab.name)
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
            authorsByGenreViewModel.setSearchVisible(false)
            authorsByGenreViewModel.updateSearchQuery("")
        },
        { order -> authorsByGenreViewModel.updateSortOrder(order) },
        { order -> genreDetailViewModel.updateBooksSort(order) },
        { order -> genreDetailViewModel.updateSeriesSort(order) },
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
            // A random author of this genre opens its series; with none loaded, a message says so.
            uiState.authors.randomOrNull()?.let { author ->
                navController.navigate(Screen.seriesByAuthor(author.id, author.name, genreId, genreName))
            } ?: coroutineScope.launch { snackbarHostState.showSnackbar(getString("browse_no_authors_found")) }
        },
        { author ->
            navController.navigate(Screen.seriesByAuthor(author.id, author.name, genreId, genreName))
        },
        { bookId ->
            navController.navigate(Screen.bookDetails(apiId = bookId))
        },
        { series ->
            navController.navigate(Screen.bookList(series.id, series.name, genreId))
        },
        { filter -> genreDetailViewModel.cycleBooksFilter(filter) },
        { filter -> genreDetailViewModel.cycleSeriesFilter(filter) },
        {
            // launchSingleTop stops repeated taps from stacking another Settings entry when
            // Settings is already on top of the back stack. The look-and-feel route below is
            // opened without this option.
            navController.navigate(Screen.Settings.route) {
                launchSingleTop = true
            }
        },
        { navController.navigate(Screen.LookAndFeel.route) },
        { letter -> authorsByGenreViewModel.jumpToLetter(letter) },
        snackbarHostState,
        showSearchBar,
        { visible -> authorsByGenreViewModel.setSearchVisible(visible) }
    )

    // Drawn only while a book is set. Toggling the read state and blocking the book go directly to
    // the genre detail view model.
    longPressBook?.let { book ->
        BookActionSheet(
            book = book,
            isRead = book.isRead,
            onDismiss = { longPressBook = null },
            onToggleRead = { genreDetailViewModel.toggleRead(book) },
            onBlocked = genreDetailViewModel::removeBlockedBook
        )
    }
}

/**
 * Shows either the search field or the normal app bar and passes each parameter on unchanged to
 * SearchBar, the header or authorsTopBarActions.
 */
@Composable
private fun AuthorsByGenreContentTopBar(
    showSearchBar: Boolean,
    uiState: AuthorsByGenreUiState,
    onSearchQueryChanged: (String) -> Unit,
    onCloseSearch: () -> Unit,
    landscape: Boolean,
    onNavigateBack: () -> Unit,
    selectedTab: GenreDetailTab,
    booksUiState: GenreBooksTabUiState,
    onBooksSortChanged: (BookSortOrder) -> Unit,
    onCycleBooksFilter: (BrowseFilterOption) -> Unit,
    onToggleBooksViewMode: () -> Unit,
    seriesUiState: GenreSeriesTabUiState,
    onSeriesSortChanged: (SeriesSortOrder) -> Unit,
    onCycleSeriesFilter: (BrowseFilterOption) -> Unit,
    onToggleSeriesViewMode: () -> Unit,
    onShowSearchBarChanged: (Boolean) -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToLookAndFeel: () -> Unit,
    onSelectRandom: () -> Unit,
    onRefresh: () -> Unit,
    onSortOrderChanged: (AuthorSortOrder) -> Unit
) {
    if (showSearchBar) {
        // The hint names the current genre through a format string resource.
        SearchBar(
            uiState.searchQuery,
            onSearchQueryChanged,
            onCloseSearch,
            stringResource("browse_search_authors_in_genre_hint_fmt", uiState.genreName)
        )
    } else {
        ExpressivePrimaryTopAppBar(
            title = {
                AuthorsByGenreHeader(uiState, landscape)
            },
            navigationIcon = {
                navigateBackButton(onNavigateBack)
            },
            actions = {
                authorsTopBarActions(
                    selectedTab = selectedTab,
                    booksUiState = booksUiState, onBooksSortChanged = onBooksSortChanged, onCycleBooksFilter = onCycleBooksFilter,
                    onToggleBooksViewMode = onToggleBooksViewMode,
                    seriesUiState = seriesUiState, onSeriesSortChanged = onSeriesSortChanged, onCycleSeriesFilter = onCycleSeriesFilter,
                    onToggleSeriesViewMode = onToggleSeriesViewMode,
                    onShowSearchBarChanged = onShowSearchBarChanged,
                    onNavigateToSettings = onNavigateToSettings,
                    onNavigateToLookAndFeel = onNavigateToLookAndFeel,
                    onSelectRandom = onSelectRandom,
                    onRefresh = onRefresh,
                    onSortOrderChanged = onSortOrderChanged,
                    uiState = uiState
                )
            },
        )
    }
}

/**
 * Hosts the snackbars of the shared host state that the screen passes in.
 */
@Composable
private fun AuthorsByGenreSnackbar(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

/**
 * Emits one Tab for each GenreDetailTab entry inside the PrimaryTabRow.
 */
@Composable
private fun GenreDetailTabs(
    selectedTab: GenreDetailTab,
    onTabSelected: (GenreDetailTab) -> Unit
) {
    // values() returns the entries in declaration order, which is the ordinal order that
    // PrimaryTabRow uses as the selected index. Reordering the enum therefore moves the tabs and
    // the indicator together.
    GenreDetailTab.values().forEach { tab ->
        val selected = selectedTab == tab
        // Remembered for each tab so every Tab gets a stable click lambda, rebuilt only when the
        // handler or the tab changes.
        val onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } }
        Tab(
            selected = selected,
            onClick = onClick,
            text = { GenreTabLabel(tab) }
        )
    }
}

@Composable
private fun GenreTabLabel(tab: GenreDetailTab) {
    Text(
        text = tab.label
    )
}

/**
 * Passes the books state, the callbacks and both lazy states unchanged to GenreBooksTabContent.
 * The shared lazy states let the books layout continue from the position the screen restored.
 */
@Composable
private fun AuthorsByGenreBooksTab(
    uiState: GenreBooksTabUiState,
    onBookClick: (Int) -> Unit,
    onBookLongClick: (Book) -> Unit,
    onLoadMoreBooks: () -> Unit,
    gridState: LazyGridState,
    listState: LazyListState
) {
    GenreBooksTabContent(
        uiState,
        onBookClick,
        onBookLongClick,
        onLoadMoreBooks,
        gridState,
        listState
    )
}

/**
 * Adds the author cards and up to two footer items to an enclosing lazy list. It is an extension
 * on LazyListScope rather than a composable, so it is called inside the content given to
 * FastScrollListContent.
 */
private fun LazyListScope.AuthorsByGenreAuthorList(
    uiState: AuthorsByGenreUiState,
    onAuthorClick: (AuthorDto) -> Unit
) {
    val authors = uiState.authors

    // With key = null the items are identified by position, so a reload that reorders the authors
    // keeps the scroll index instead of following a particular author.
    items(
        count = authors.size,
        key = null
    ) { index ->
        val author = authors[index]
        // Each card's click passes its own author to the navigation callback.
        AuthorCard(author = author, onClick = { onAuthorClick(author) })
    }

    // Footers are only shown once at least one author is listed.
    if (uiState.isLoading && authors.isNotEmpty()) {
        // Used only for later pages. A first load with nothing listed shows the centred spinner in
        // GenreTabsColumnContent instead.
        item(content = AbgLambdas.loadingMoreItem)
    }

    // Marks the end of the list once the view model reports no further pages. Both footers can
    // appear together if a load is running at that point.
    if (!uiState.hasMorePages && authors.isNotEmpty()) {
        item(content = AbgLambdas.noMoreAuthorsItem)
    }
}

/**
 * Section key for fast scrolling: the upper-cased first character, or null for an empty name. For
 * 'émile' it gives 'É'.
 */
private fun AuthorInitial(author: AuthorDto): Char? =
    author.name.firstOrNull()?.uppercaseChar()

// Lays out the genre's tab row, the filter row for the selected tab (portrait only),
// and the books, series or authors area with its loading, empty and error messages.
@Composable
private fun GenreTabsColumnContent(
    selectedTab: GenreDetailTab,
    landscape: Boolean,
    booksUiState: GenreBooksTabUiState,
    onCycleBooksFilter: (BrowseFilterOption) -> Unit,
    seriesUiState: GenreSeriesTabUiState,
    onCycleSeriesFilter: (BrowseFilterOption) -> Unit,
    onSeriesClick: (GenreSeriesItemDto) -> Unit,
    onLoadMoreSeries: () -> Unit,
    seriesGridState: LazyGridState,
    seriesListState: LazyListState,
    onTabSelected: (GenreDetailTab) -> Unit,
    onRefreshBooks: () -> Unit,
    onBookClick: (Int) -> Unit,
    onBookLongClick: (Book) -> Unit,
    onLoadMoreBooks: () -> Unit,
    booksGridState: LazyGridState,
    booksListState: LazyListState,
    uiState: AuthorsByGenreUiState,
    onJumpToLetter: (Char) -> Unit,
    listState: LazyListState,
    onAuthorClick: (AuthorDto) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // The tab row indicator follows the enum position of the selected tab.
        PrimaryTabRow(selectedTabIndex = selectedTab.ordinal) {
            GenreDetailTabs(selectedTab, onTabSelected)
        }
        // In landscape the filter row is left out, but the same tag filters can still be reached
        // through the sort button in the top bar.
        if (!landscape) {
            when (selectedTab) {
                GenreDetailTab.BOOKS -> BrowseFilterRow(
                    booksUiState.tagOptions,
                    booksUiState.filters,
                    onCycleBooksFilter,
                )
                GenreDetailTab.SERIES -> BrowseFilterRow(
                    seriesUiState.tagOptions,
                    seriesUiState.filters,
                    onCycleSeriesFilter,
                )
                GenreDetailTab.AUTHORS -> {}
            }
        }
        when (selectedTab) {
            // Each tab body takes weight(1f) so it fills the height left below the tab row and the
            // filter row.
            GenreDetailTab.BOOKS -> Box(
                modifier = Modifier.weight(1f),
            ) {
                // Only the books tab has pull-to-refresh here. The indicator follows
                // booksUiState.isRefreshing, and a pull calls onRefreshBooks.
                PullToRefreshWrapper(booksUiState.isRefreshing, onRefreshBooks) {
                    AuthorsByGenreBooksTab(
                        booksUiState,
                        onBookClick,
                        onBookLongClick,
                        onLoadMoreBooks,
                        booksGridState,
                        booksListState,
                    )
                }
            }
            // The series content receives the weight modifier directly instead of being wrapped in
            // a Box.
            GenreDetailTab.SERIES -> GenreSeriesTabContent(
                seriesUiState,
                onSeriesClick,
                onLoadMoreSeries,
                seriesGridState,
                seriesListState,
                Modifier.weight(1f),
            )
            GenreDetailTab.AUTHORS -> Box(
                modifier = Modifier.weight(1f),
            ) {
                // There are three cases: a first load with nothing yet shows a spinner, a finished
                // load with nothing shows a message, and otherwise the list is shown, which also
                // covers loading further pages.
                if (uiState.isLoading && uiState.authors.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                } else if (uiState.authors.isEmpty() && !uiState.isLoading) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                text = stringResource("browse_no_authors_found"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.headlineSmall,
                            )
                            // An error message replaces the genre-specific empty text and is
                            // coloured as an error. This is the same error the screen keeps out of
                            // the snackbar while the list is empty.
                            Text(
                                text = uiState.error
                                    ?: stringResource("browse_no_authors_in_genre_fmt", uiState.genreName),
                                style = MaterialTheme.typography.bodyMedium,
                                color = if (uiState.error != null) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                            )
                        }
                    }
                } else {
                    // Letter jumping only makes sense when the list is sorted by name.
                    val enableFastScroll = uiState.sortOrder == AuthorSortOrder.NAME_ASC ||
                        uiState.sortOrder == AuthorSortOrder.NAME_DESC
                    FastScrollListContent(
                        uiState.authors,
                        if (landscape) {
                            // Landscape has an 8 dp inset at the start and top; portrait has only
                            // a 16 dp inset at the start.
                            Modifier.padding(start = 8.dp, top = 8.dp)
                        } else {
                            Modifier.padding(start = 16.dp)
                        },
                        if (enableFastScroll) {
                            { author: AuthorDto -> AuthorInitial(author) }
                        } else {
                            null
                        },
                        onJumpToLetter,
                        listState,
                    ) {
                        AuthorsByGenreAuthorList(uiState, onAuthorClick)
                    }
                }
            }
        }
    }
}

// Keeps the scroll positions of all lists when the screen leaves the composition.
private fun DisposableEffectScope.saveScrollPositionsOnDispose(
    authorsByGenreViewModel: AuthorsByGenreViewModel,
    listState: LazyListState,
    genreDetailViewModel: GenreDetailViewModel,
    booksGridState: LazyGridState,
    booksListState: LazyListState,
    seriesGridState: LazyGridState,
    seriesListState: LazyListState,
): DisposableEffectResult = onDispose {
    // Makes the same five saves as the DisposableEffect in AuthorsByGenreScreen; in the later
    // calls the first Boolean selects the grid (true) or list (false) position. It returns the
    // onDispose result, so it can be the last expression of a DisposableEffect block.
    authorsByGenreViewModel.saveScrollState(
        listState.firstVisibleItemIndex,
        listState.firstVisibleItemScrollOffset,
    )
    genreDetailViewModel.saveBooksScrollState(true, booksGridState.firstVisibleItemIndex, booksGridState.firstVisibleItemScrollOffset)
    genreDetailViewModel.saveBooksScrollState(false, booksListState.firstVisibleItemIndex, booksListState.firstVisibleItemScrollOffset)
    genreDetailViewModel.saveSeriesScrollState(true, seriesGridState.firstVisibleItemIndex, seriesGridState.firstVisibleItemScrollOffset)
    genreDetailViewModel.saveSeriesScrollState(false, seriesListState.firstVisibleItemIndex, seriesListState.firstVisibleItemScrollOffset)
}

/**
 * Updates the tab held in a MutableState and saves its enum name, the same two steps as the tab
 * callback in the screen.
 */
private fun onTabSelected(
    genreDetailViewModel: GenreDetailViewModel,
    selectedTab: MutableState<GenreDetailTab>,
    tab: GenreDetailTab,
) {
    selectedTab.value = tab
    genreDetailViewModel.saveSelectedTab(tab.name)
}

private fun onSearchQueryChanged(authorsByGenreViewModel: AuthorsByGenreViewModel, query: String) {
    authorsByGenreViewModel.updateSearchQuery(query)
}

private fun onAuthorSortChanged(authorsByGenreViewModel: AuthorsByGenreViewModel, sortOrder: AuthorSortOrder) {
    authorsByGenreViewModel.updateSortOrder(sortOrder)
}

private fun onBooksSortChanged(genreDetailViewModel: GenreDetailViewModel, sortOrder: BookSortOrder) {
    genreDetailViewModel.updateBooksSort(sortOrder)
}

private fun onSeriesSortChanged(genreDetailViewModel: GenreDetailViewModel, sortOrder: SeriesSortOrder) {
    genreDetailViewModel.updateSeriesSort(sortOrder)
}

private fun onBookLongPress(longPressBook: MutableState<Book?>, book: Book) {
    longPressBook.value = book
}

/**
 * Opens the author's series and passes the genre id and name along.
 */
private fun onAuthorClick(navController: NavController, genreId: Int, genreName: String, author: AuthorDto) {
    navController.navigate(Screen.seriesByAuthor(author.id, author.name, genreId, genreName))
}

private fun onBookClick(navController: NavController, bookId: Int) {
    // Opens book details with the id passed as bookId.
    navController.navigate(Screen.bookDetails(bookId = bookId))
}

private fun onSeriesClick(navController: NavController, genreId: Int, series: GenreSeriesItemDto) {
    // Opens the series' book list and passes the genre id along.
    navController.navigate(Screen.bookList(series.id, series.name, genreId))
}

private fun onBooksFilterClick(genreDetailViewModel: GenreDetailViewModel, option: BrowseFilterOption) {
    genreDetailViewModel.cycleBooksFilter(option)
}

private fun onSeriesFilterClick(genreDetailViewModel: GenreDetailViewModel, option: BrowseFilterOption) {
    genreDetailViewModel.cycleSeriesFilter(option)
}

/**
 * Builder extension for navigate calls that should not stack a copy of a destination that is
 * already on top.
 */
private fun NavOptionsBuilder.applySingleTop() {
    launchSingleTop = true
}

private fun onLetterClick(authorsByGenreViewModel: AuthorsByGenreViewModel, letter: Char) {
    authorsByGenreViewModel.jumpToLetter(letter)
}

private fun onSearchVisibilityChanged(authorsByGenreViewModel: AuthorsByGenreViewModel, visible: Boolean) {
    authorsByGenreViewModel.setSearchVisible(visible)
}

// Default no-op handlers for the content.
private val ignoreBookLongPress: (Book) -> Unit = { }

private val ignoreLetterClick: (Char) -> Unit = { }

/**
 * App bar title showing the genre name in bold onPrimary, at 20 sp in landscape and 24 sp in
 * portrait.
 */
@Composable
private fun AuthorsByGenreHeader(uiState: AuthorsByGenreUiState, landscape: Boolean) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = uiState.genreName,
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = if (landscape) 20.sp else 24.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Preview of the authors tab with two sample authors and no further pages, so both cards and the
 * end-of-list footer appear. The sample state has isSearchVisible set to true, but the top bar
 * follows the showSearchBar argument, which is false, so the normal app bar is drawn.
 */
@Composable
@Preview
private fun AuthorsByGenreContentPreview() {
    MaterialTheme {
        AuthorsByGenreContent(
            uiState = AuthorsByGenreUiState(
                genreName = "Epic Fantasy",
                isSearchVisible = true,
                authors = listOf(
                    AuthorDto(id = 1, name = "Brandon Sanderson", biography = null, bookCount = 8, bookCountInGenre = 8, imageUrl = null, genres = null),
                    AuthorDto(id = 2, name = "J.R.R. Tolkien", biography = null, bookCount = 4, bookCountInGenre = 4, imageUrl = null, genres = null),
                ),
                isLoading = false,
                hasMorePages = false,
            ),
            booksUiState = GenreBooksTabUiState(),
            seriesUiState = GenreSeriesTabUiState(),
            selectedTab = GenreDetailTab.AUTHORS,
            onTabSelected = {},
            landscape = false,
            onNavigateBack = {},
            onSearchQueryChanged = {},
            onCloseSearch = {},
            onSortOrderChanged = {},
            onBooksSortChanged = {},
            onSeriesSortChanged = {},
            onToggleBooksViewMode = {},
            onToggleSeriesViewMode = {},
            onLoadMoreBooks = {},
            onLoadMoreSeries = {},
            onRefresh = {},
            onSelectRandom = {},
            onAuthorClick = {},
            onBookClick = {},
            onSeriesClick = {},
            onCycleBooksFilter = {},
            onCycleSeriesFilter = {},
            onNavigateToSettings = {},
            onNavigateToLookAndFeel = {},
            snackbarHostState = remember { SnackbarHostState() },
            showSearchBar = false,
            onShowSearchBarChanged = {},
        )
    }
}

/** Navigate back icon button for authors top bar. */
@Composable
private fun navigateBackButton(onNavigateBack: () -> Unit) {
    // The AutoMirrored icon flips in right-to-left layouts.
    IconButton(onClick = onNavigateBack) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }
}

/**
 * Top bar actions for the genre detail screen: sort and view toggle for books and series,
 * search for authors, plus the overflow menu.
 */
@Composable
private fun RowScope.authorsTopBarActions(
    selectedTab: GenreDetailTab,
    booksUiState: GenreBooksTabUiState,
    onBooksSortChanged: (BookSortOrder) -> Unit,
    onCycleBooksFilter: (BrowseFilterOption) -> Unit,
    onToggleBooksViewMode: () -> Unit,
    seriesUiState: GenreSeriesTabUiState,
    onSeriesSortChanged: (SeriesSortOrder) -> Unit,
    onCycleSeriesFilter: (BrowseFilterOption) -> Unit,
    onToggleSeriesViewMode: () -> Unit,
    onShowSearchBarChanged: (Boolean) -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToLookAndFeel: () -> Unit,
    onSelectRandom: () -> Unit,
    onRefresh: () -> Unit,
    onSortOrderChanged: (AuthorSortOrder) -> Unit,
    uiState: AuthorsByGenreUiState,
) {
    // The books and series tabs get a sort button with tag filters and a grid/list toggle. The
    // authors tab gets only a search button, because its sort orders are in the overflow menu.
    when (selectedTab) {
        GenreDetailTab.BOOKS -> {
            SortButtonWithFilters(
                currentSort = booksUiState.sort,
                options = BookSortOrder.entries.toList(),
                displayName = { it.displayName },
                onSortSelected = onBooksSortChanged,
                filterOptions = booksUiState.tagOptions,
                filterState = booksUiState.filters,
                onCycleFilter = onCycleBooksFilter,
            )
            GridListToggle(isGridView = booksUiState.isGridView, onToggle = onToggleBooksViewMode)
        }
        GenreDetailTab.SERIES -> {
            SortButtonWithFilters(
                currentSort = seriesUiState.sort,
                options = SeriesSortOrder.entries.toList(),
                displayName = { it.displayName },
                onSortSelected = onSeriesSortChanged,
                filterOptions = seriesUiState.tagOptions,
                filterState = seriesUiState.filters,
                onCycleFilter = onCycleSeriesFilter,
            )
            GridListToggle(isGridView = seriesUiState.isGridView, onToggle = onToggleSeriesViewMode)
        }
        GenreDetailTab.AUTHORS -> {
            // Making search visible causes AuthorsByGenreContentTopBar to replace the app bar with
            // the search field.
            IconButton(onClick = { onShowSearchBarChanged(true) }) {
                Icon(imageVector = Icons.Default.Search, contentDescription = "Search")
            }
        }
    }

    LibrarianOverflowMenu(
        onNavigateToSettings = onNavigateToSettings,
        onNavigateToLookAndFeel = onNavigateToLookAndFeel,
    ) { onDismiss ->
        if (selectedTab != GenreDetailTab.AUTHORS) return@LibrarianOverflowMenu
        // One entry for each AuthorSortOrder. The check icon marks the current order, and each
        // click applies its order and then closes the menu.
        AuthorSortOrder.entries.forEach { order ->
            DropdownMenuItem(
                text = { Text(text = order.displayName) },
                onClick = {
                    onSortOrderChanged(order)
                    onDismiss()
                },
                leadingIcon =
                    if (uiState.sortOrder == order) {
                        { Icon(imageVector = Icons.Default.Check, contentDescription = null) }
                    } else {
                        null
                    },
            )
        }
        HorizontalDivider()
        // Random opens the series of a randomly chosen loaded author, or shows a snackbar when no
        // author is loaded.
        DropdownMenuItem(
            text = { Text(text = "Random") },
            onClick = {
                onSelectRandom()
                onDismiss()
            },
        )
        // Refresh reloads the authors through the screen's onRefresh; the books tab refreshes by
        // pulling instead.
        DropdownMenuItem(
            text = { Text(text = "Refresh") },
            onClick = {
                onRefresh()
                onDismiss()
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                )
            },
        )
    }
}

/**
 * Scaffold of the genre screen: the top bar (search bar while searching), the snackbar host and
 * the tab column with the books, series or authors of the genre.
 */
@Composable
internal fun AuthorsByGenreContent(
    uiState: AuthorsByGenreUiState,
    booksUiState: GenreBooksTabUiState,
    seriesUiState: GenreSeriesTabUiState,
    selectedTab: GenreDetailTab,
    onTabSelected: (GenreDetailTab) -> Unit,
    listState: LazyListState = rememberLazyListState(),
    booksGridState: LazyGridState = rememberLazyGridState(),
    booksListState: LazyListState = rememberLazyListState(),
    seriesGridState: LazyGridState = rememberLazyGridState(),
    seriesListState: LazyListState = rememberLazyListState(),
    landscape: Boolean,
    onNavigateBack: () -> Unit,
    onSearchQueryChanged: (String) -> Unit,
    onCloseSearch: () -> Unit,
    onSortOrderChanged: (AuthorSortOrder) -> Unit,
    onBooksSortChanged: (BookSortOrder) -> Unit,
    onSeriesSortChanged: (SeriesSortOrder) -> Unit,
    onToggleBooksViewMode: () -> Unit,
    onToggleSeriesViewMode: () -> Unit,
    onLoadMoreBooks: () -> Unit,
    onLoadMoreSeries: () -> Unit,
    onRefresh: () -> Unit,
    onRefreshBooks: () -> Unit = {},
    onBookLongClick: (Book) -> Unit = {},
    onSelectRandom: () -> Unit,
    onAuthorClick: (AuthorDto) -> Unit,
    onBookClick: (Int) -> Unit,
    onSeriesClick: (GenreSeriesItemDto) -> Unit,
    onCycleBooksFilter: (BrowseFilterOption) -> Unit,
    onCycleSeriesFilter: (BrowseFilterOption) -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToLookAndFeel: () -> Unit,
    onJumpToLetter: (Char) -> Unit = {},
    snackbarHostState: SnackbarHostState,
    showSearchBar: Boolean,
    onShowSearchBarChanged: (Boolean) -> Unit,
) {
    // The default lazy states serve callers such as the preview; the screen passes its own so it
    // can restore and save them. Handlers with defaults, namely refreshing books, long press and
    // letter jump, do nothing unless a caller supplies them.
    LibrarianScaffold(
        topBar = {
            AuthorsByGenreContentTopBar(
                showSearchBar, uiState, onSearchQueryChanged, onCloseSearch, landscape, onNavigateBack, selectedTab,
                booksUiState, onBooksSortChanged, onCycleBooksFilter, onToggleBooksViewMode,
                seriesUiState, onSeriesSortChanged, onCycleSeriesFilter, onToggleSeriesViewMode,
                onShowSearchBarChanged, onNavigateToSettings, onNavigateToLookAndFeel, onSelectRandom, onRefresh, onSortOrderChanged,
            )
        },
        snackbarHost = { AuthorsByGenreSnackbar(snackbarHostState) },
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // The scaffold's paddingValues are applied on the enclosing Box so the tab column
            // starts below the top bar. These arguments also follow the callee's parameter order.
            GenreTabsColumnContent(
                selectedTab, landscape, booksUiState, onCycleBooksFilter, seriesUiState, onCycleSeriesFilter,
                onSeriesClick, onLoadMoreSeries, seriesGridState, seriesListState, onTabSelected, onRefreshBooks,
                onBookClick, onBookLongClick, onLoadMoreBooks, booksGridState, booksListState, uiState,
                onJumpToLetter, listState, onAuthorClick,
            )
        }
    }
}

/**
 * Short name for the holder of the footer item contents used by AuthorsByGenreAuthorList.
 */
private typealias AbgLambdas = ComposableSingletonsAuthorsByGenreScreenKt
