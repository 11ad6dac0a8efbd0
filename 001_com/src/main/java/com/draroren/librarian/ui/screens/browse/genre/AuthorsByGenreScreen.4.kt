package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.LibraryItemDto
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.ui.components.FastScrollListContent
import com.draroren.librarian.ui.screens.browse.BrowseFilterRow
import com.draroren.librarian.ui.util.PullToRefreshWrapper
import com.draroren.librarian.ui.util.stringResource

// Lays out the genre's tab row, the filter row for the selected tab (portrait only),
// and the books, series or authors area with its loading, empty and error messages.
@Composable
private fun GenreTabsColumnContent(
    selectedTab: GenreDetailTab,
    landscape: Boolean,
    booksUiState: GenreBooksTabUiState,
    onCycleBooksFilter: (String) -> Unit,
    seriesUiState: GenreSeriesTabUiState,
    onCycleSeriesFilter: (String) -> Unit,
    onSeriesClick: (SeriesDto) -> Unit,
    onLoadMoreSeries: () -> Unit,
    seriesGridState: LazyGridState,
    seriesListState: LazyListState,
    onTabSelected: (GenreDetailTab) -> Unit,
    onRefreshBooks: () -> Unit,
    onBookClick: (LibraryItemDto) -> Unit,
    onBookLongClick: (LibraryItemDto) -> Unit,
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
        // The selected index is the enum ordinal, so the order of GenreDetailTab entries must
        // match the order of tabs emitted by tabRowContent.
        PrimaryTabRow(selectedTabIndex = selectedTab.ordinal) {
            tabRowContent(selectedTab, onTabSelected)
        }
        // Filter rows show only in portrait. The authors tab never gets one, so it has no tag
        // filters.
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
            // Each tab body takes weight 1 so it fills the height left below the tab row and the
            // optional filter row.
            GenreDetailTab.BOOKS -> Box(
                modifier = Modifier.weight(1f),
            ) {
                // Only the books tab supports pull to refresh.
                PullToRefreshWrapper(booksUiState.isRefreshing, onRefreshBooks) {
                    booksContent(
                        booksUiState,
                        onBookClick,
                        onBookLongClick,
                        onLoadMoreBooks,
                        booksGridState,
                        booksListState,
                    )
                }
            }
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
                // The spinner shows only while nothing has loaded yet; once authors exist, a
                // reload keeps the current list on screen.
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
                            // An error message takes the place of the genre-specific hint and is
                            // drawn in the error color.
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
                            Modifier.padding(start = 8.dp, top = 8.dp)
                        } else {
                            Modifier.padding(start = 16.dp)
                        },
                        if (enableFastScroll) {
                            { author: AuthorDto -> authorInitial(author) }
                        } else {
                            null
                        },
                        onJumpToLetter,
                        listState,
                    ) {
                        authorsLazyContent(uiState, onAuthorClick, this)
                    }
                }
            }
        }
    }
}
