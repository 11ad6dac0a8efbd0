package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.SearchBar
import com.draroren.librarian.ui.util.stringResource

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
    onBooksSortChanged: (String) -> Unit,
    onCycleBooksFilter: (String) -> Unit,
    onToggleBooksViewMode: () -> Unit,
    seriesUiState: GenreSeriesTabUiState,
    onSeriesSortChanged: (String) -> Unit,
    onCycleSeriesFilter: (String) -> Unit,
    onToggleSeriesViewMode: () -> Unit,
    onShowSearchBarChanged: (Boolean) -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToLookAndFeel: () -> Unit,
    onSelectRandom: () -> Unit,
    onRefresh: () -> Unit,
    onSortOrderChanged: (String) -> Unit
) {
    // While searching, the search bar replaces the whole app bar, so back navigation and the
    // actions are hidden until onCloseSearch.
    if (showSearchBar) {
        SearchBar(
            uiState.searchQuery,
            onSearchQueryChanged,
            onCloseSearch,
            stringResource("browse_search_authors_in_genre_hint_fmt", uiState.genreName)
        )
    } else {
        ExpressivePrimaryTopAppBar(
            title = {
                AuthorsByGenreTopBarTitle(uiState, landscape)
            },
            modifier = if (landscape) Modifier.height(com.draroren.librarian.ui.theme.UiDimens.underlayHeightLandscape) else Modifier,
            navigationIcon = {
                AuthorsByGenreNavigationIcon(onNavigateBack)
            },
            actions = {
                AuthorsByGenreTopBarActions(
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
            shape = androidx.compose.foundation.shape.RoundedCornerShape(
                bottomStart = com.draroren.librarian.ui.theme.UiDimens.curveRadius,
                bottomEnd = com.draroren.librarian.ui.theme.UiDimens.curveRadius
            )
        )
    }
}

@Composable
private fun AuthorsByGenreSnackbar(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

@Composable
private fun GenreDetailTabs(
    selectedTab: GenreDetailTab,
    onTabSelected: (GenreDetailTab) -> Unit
) {
    // One tab per enum constant, in declaration order, so reordering GenreDetailTab reorders the
    // tabs.
    GenreDetailTab.values().forEach { tab ->
        val selected = selectedTab == tab
        // Keyed on the callback and the tab so each Tab gets the same click lambda across
        // recompositions unless either changes.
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

@Composable
private fun AuthorsByGenreBooksTab(
    uiState: GenreBooksTabUiState,
    onBookClick: (String) -> Unit,
    onBookLongClick: (String) -> Unit,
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

private fun LazyListScope.AuthorsByGenreAuthorList(
    uiState: AuthorsByGenreUiState,
    onAuthorClick: (String) -> Unit
) {
    // Read once while the list is built; the items below index into this same snapshot.
    val authors = uiState.authors

    items(
        count = authors.size,
        key = null
    ) { index ->
        val author = authors[index]
        AuthorsByGenreAuthorItem(
            author = author,
            onAuthorClick = onAuthorClick
        )
    }

    // Footers are only shown once at least one author is listed.
    if (uiState.isLoading && authors.isNotEmpty()) {
        item { AuthorsByGenreLoadingFooter() }
    }

    // This is checked separately from isLoading, so the loading and end footers can both show at
    // once.
    if (!uiState.hasMorePages && authors.isNotEmpty()) {
        item { AuthorsByGenreEndFooter() }
    }
}

/**
 * Returns null for an empty name; otherwise the first character uppercased, e.g. "émile" gives
 * 'É'.
 */
private fun AuthorInitial(author: AuthorDto): Char? =
    author.name.firstOrNull()?.uppercaseChar()
