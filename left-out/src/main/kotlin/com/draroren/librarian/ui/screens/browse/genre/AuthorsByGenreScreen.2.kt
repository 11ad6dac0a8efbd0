/*
 * Builds a genre detail screen with three tabs: authors, books and series. A single selectedTab
 * value picks both the toolbar actions and the body shown under the tab row. All data comes in as
 * three UI state objects plus plain flags, and every user action leaves through a callback, so the
 * only state kept here is the remembered scroll positions. Each tab gets its own grid and list
 * states, so the scroll position of a tab that is not on screen stays held at this level.
 */
package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.draroren.librarian.R
import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.GenreSeriesItemDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption

// Content of the authors-by-genre screen: the scaffold with its top bar (search bar or toolbar),
// the snackbar host and the body of the selected tab. Scroll states not supplied are remembered here.
@Composable
private fun AuthorsByGenreContent(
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
    // The scaffold's padding is applied once to the outer column below. This is why each tab body
    // is handed an empty PaddingValues() and must not add that padding a second time.
    LibrarianScaffold(
        topBar = {
        AnimatedContent(
            targetState = showSearchBar,
            label = "search_bar_transition",
        ) { isSearchOpen ->
            if (isSearchOpen) {
                // The query text always comes from the authors UI state, and one
                // onSearchQueryChanged callback serves all three tabs. Only the hint changes with
                // the selected tab, so one shared query reaches whichever list the caller filters.
                InlineSearchBar(
                    query = uiState.searchQuery,
                    onQueryChange = onSearchQueryChanged,
                    onClose = onCloseSearch,
                    hint = when (selectedTab) {
                        // The when covers every GenreDetailTab value without an else branch.
                        // Adding a tab makes this, the toolbar actions and the body below fail to
                        // compile until each handles it.
                        GenreDetailTab.AUTHORS -> stringResource(R.string.authors_search_hint)
                        GenreDetailTab.BOOKS -> stringResource(R.string.genre_books_search_hint)
                        GenreDetailTab.SERIES -> stringResource(R.string.genre_series_search_hint)
                    },
                )
            } else {
                // The same orientation-based value feeds both tonal and shadow elevation, so the
                // toolbar's tint and shadow change together when landscape changes.
                Surface(
                    tonalElevation = landscapeToolbarElevation(landscape),
                    shadowElevation = landscapeToolbarElevation(landscape),
                ) {
                    Column {
                        // The title is left empty, so the bar holds only the back button and the
                        // tab's actions. In landscape the actions are placed below the title row.
                        LibrarianTopAppBar(
                            title = "",
                            leadingIcon = {
                                IconButton(onClick = onNavigateBack) {
                                    Icon(
                                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                        contentDescription = stringResource(R.string.back),
                                    )
                                }
                            },
                            actions = {
                                when (selectedTab) {
                                    // Only the authors toolbar offers random selection and
                                    // refresh. The books and series toolbars instead carry filter
                                    // and view-mode actions, and refresh for books happens in the
                                    // tab body.
                                    GenreDetailTab.AUTHORS -> AuthorsToolbarActions(
                                        currentSortOrder = uiState.sortOrder,
                                        onSortOrderChanged = onSortOrderChanged,
                                        onSearchSelected = { onShowSearchBarChanged(true) },
                                        onSelectRandomSelected = onSelectRandom,
                                        onRefreshSelected = onRefresh,
                                    )
                                    // Here gridState is a field of the books UI state that the
                                    // toolbar uses for the view-mode action. It is not the
                                    // LazyGridState booksGridState passed to the body below.
                                    // onSearchSelected only asks the caller to open search, and
                                    // the bar switches only once the caller sets showSearchBar to
                                    // true.
                                    GenreDetailTab.BOOKS -> BooksToolbarActions(
                                        gridState = booksUiState.gridState,
                                        sortOrder = booksUiState.sortOrder,
                                        filterOption = booksUiState.filterOption,
                                        currentUserHasProgress = booksUiState.currentUserHasProgress,
                                        onSearchSelected = { onShowSearchBarChanged(true) },
                                        onSortSelected = onBooksSortChanged,
                                        onFilterCycled = onCycleBooksFilter,
                                        onToggleViewMode = onToggleBooksViewMode,
                                    )
                                    // The series toolbar mirrors the books one, reading its view
                                    // mode, sort order, filter and progress flag from
                                    // seriesUiState and reporting through the series callbacks.
                                    GenreDetailTab.SERIES -> SeriesToolbarActions(
                                        gridState = seriesUiState.gridState,
                                        sortOrder = seriesUiState.sortOrder,
                                        filterOption = seriesUiState.filterOption,
                                        currentUserHasProgress = seriesUiState.currentUserHasProgress,
                                        onSearchSelected = { onShowSearchBarChanged(true) },
                                        onSortSelected = onSeriesSortChanged,
                                        onFilterCycled = onCycleSeriesFilter,
                                        onToggleViewMode = onToggleSeriesViewMode,
                                    )
                                }
                            },
                            actionsBelowTitle = landscape,
                            showEnergySaverToggle = true,
                            onNavigateToSettings = onNavigateToSettings,
                            onNavigateToLookAndFeel = onNavigateToLookAndFeel,
                        )
                    }
                }
            }
        }
    },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { paddingValues ->
        Column(modifier = Modifier.padding(paddingValues)) {
            // All three has-flags are fixed to true, so the tab row always shows every tab. The
            // selected tab lives with the caller and is fed back as defaultTab after onTabSelected
            // reports a change.
            RowTabs(
                hasBooks = true,
                hasSeries = true,
                hasAuthors = true,
                defaultTab = selectedTab,
                onTabSelected = onTabSelected,
            )
            // Switching tabs removes the previous tab's content from composition, but its scroll
            // states are parameters of this function, so returning to a tab restores its position.
            when (selectedTab) {
                // The loading flag is only true while loading with no authors yet. For example,
                // with 40 authors already shown and a reload running, the list stays visible
                // instead of a spinner. Emptiness is checked on authors, not on filteredAuthors,
                // so a search matching nothing is not shown as loading.
                GenreDetailTab.AUTHORS -> AuthorsTabContent(
                    paddingValues = PaddingValues(),
                    isLoading = uiState.isLoading && uiState.authors.isEmpty(),
                    error = uiState.error,
                    authors = uiState.filteredAuthors,
                    selectedLetter = uiState.selectedLetter,
                    listState = listState,
                    onAuthorClick = onAuthorClick,
                    onJumpToLetter = onJumpToLetter,
                )

                // The books body gets onRefreshBooks, which defaults to a no-op, whereas onRefresh
                // only reaches the authors toolbar. Long-clicks on a book go out through
                // onBookLongClick, also a no-op by default.
                GenreDetailTab.BOOKS -> GenreBooksTabContent(
                    paddingValues = PaddingValues(),
                    uiState = booksUiState,
                    onFilterCycled = onCycleBooksFilter,
                    gridState = booksGridState,
                    listState = booksListState,
                    onBookClick = onBookClick,
                    onBookLongClick = onBookLongClick,
                    onLoadMore = onLoadMoreBooks,
                    onRefresh = onRefreshBooks,
                )

                // The series body is given no refresh or long-click callback, only paging through
                // onLoadMoreSeries and clicks that pass the whole GenreSeriesItemDto rather than
                // an id.
                GenreDetailTab.SERIES -> GenreSeriesTabContent(
                    paddingValues = PaddingValues(),
                    uiState = seriesUiState,
                    onFilterCycled = onCycleSeriesFilter,
                    gridState = seriesGridState,
                    listState = seriesListState,
                    onSeriesClick = onSeriesClick,
                    onLoadMore = onLoadMoreSeries,
                )
            }
        }
    }
}
