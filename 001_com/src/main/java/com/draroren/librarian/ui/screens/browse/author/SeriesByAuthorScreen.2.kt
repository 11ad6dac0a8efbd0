package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption

// ============================================================================
// UI Content
// ============================================================================

@Composable
private fun SeriesByAuthorContent(
    uiState: SeriesByAuthorUiState,
    onNavigateBack: () -> Unit,
    onSearchQueryChanged: (String) -> Unit,
    onCloseSearch: () -> Unit,
    onToggleShowAllBooks: () -> Unit,
    onToggleFavorite: () -> Unit,
    onRefresh: () -> Unit,
    onSortOrderChanged: (SeriesSortOrder) -> Unit,
    onSeriesClick: (SeriesDto) -> Unit,
    onBookClick: (Book) -> Unit,
    onDownloadBook: (Book) -> Unit,
    onSelectRandom: () -> Unit,
    onBookLongClick: (Book) -> Unit,
    onOpenSettings: (String?) -> Unit,
    onNavigateToLookAndFeel: () -> Unit,
    onRefreshInBackground: () -> Unit = {},
    onCycleFilter: (BrowseFilterOption) -> Unit,
    snackbarHostState: SnackbarHostState,
    showSearchBar: Boolean,
    onShowSearchBarChanged: (Boolean) -> Unit,
) {
    // The arguments are positional, so their order must match SeriesByAuthorTopBar's parameters.
    // Swapping two lambdas of the same type would still compile.
    LibrarianScaffold(
        topBar = { SeriesByAuthorTopBar(showSearchBar, uiState, onSearchQueryChanged, onCloseSearch, onNavigateBack, onToggleFavorite, onShowSearchBarChanged, onSortOrderChanged, onCycleFilter, onOpenSettings, onNavigateToLookAndFeel, onToggleShowAllBooks, onSelectRandom, onRefresh) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // Drawn first inside the Box, so any later child (loading, empty or list content)
            // draws on top of it. "Show cached" passes REMOTE back to onCycleFilter rather than
            // calling a separate handler.
            if (uiState.selectedFilters.contains(BrowseFilterOption.REMOTE)) {
                RemoteBrowseBanner(onShowCached = { onCycleFilter(BrowseFilterOption.REMOTE) }, onRefresh = onRefreshInBackground)
            }
            when {
                // Loading is tested first, so it hides both empty states and the list even when
                // the lists hold stale items.
                uiState.isLoading -> {
                    LoadingState()
                }

                // Only the list picked by showSeries is checked. An empty standalone list never
                // blocks the series view, and the reverse also holds.
                uiState.showSeries && uiState.series.isEmpty() -> {
                    EmptyState(
                        message = "No Series Found",
                        subMessage = "This author doesn't have any series"
                    )
                }

                !uiState.showSeries && uiState.standaloneBooks.isEmpty() -> {
                    EmptyState(
                        message = "No Books Found",
                        subMessage = "This author doesn't have standalone books"
                    )
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues),
                        contentPadding = PaddingValues(Spacing.md),
                        verticalArrangement = Arrangement.spacedBy(Spacing.sm)
                    ) {
                        if (uiState.showSeries) {
                            // Keys must be unique within the list, because LazyColumn throws on a
                            // duplicate key. Stable ids keep each card's state tied to its item
                            // across reordering.
                            items(uiState.series, key = { it.id }) { series ->
                                SeriesCard(
                                    series = series,
                                    availableBooksCount = series.bookCount.takeIf { it > 0 },
                                    onClick = { onSeriesClick(series) }
                                )
                            }
                        } else {
                            // Books share the same unique-key rule as series. Only one of the two
                            // lists is emitted per composition.
                            items(uiState.standaloneBooks, key = { it.id }) { book ->
                                BookCard(
                                    book = book,
                                    onClick = { onBookClick(book) },
                                    onLongClick = { onBookLongClick(book) },
                                    onAuthorClick = { onOpenSettings(it) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

}

@Preview
@Composable
private fun SeriesByAuthorContentPreview() {
    // The preview uses a default SeriesByAuthorUiState and no-op callbacks. remember keeps one
    // SnackbarHostState across recompositions.
    MaterialTheme {
        SeriesByAuthorContent(
            uiState = SeriesByAuthorUiState(),
            onNavigateBack = {},
            onSearchQueryChanged = {},
            onCloseSearch = {},
            onToggleShowAllBooks = {},
            onToggleFavorite = {},
            onRefresh = {},
            onSortOrderChanged = {},
            onSeriesClick = {},
            onBookClick = {},
            onDownloadBook = {},
            onSelectRandom = {},
            onBookLongClick = {},
            onOpenSettings = {},
            onNavigateToLookAndFeel = {},
            onCycleFilter = {},
            snackbarHostState = remember { SnackbarHostState() },
            showSearchBar = false,
            onShowSearchBarChanged = {},
        )
    }
}
