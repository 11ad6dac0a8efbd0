package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianOverflowMenu
import com.draroren.librarian.ui.components.SearchBar
import com.draroren.librarian.ui.components.SortButtonWithFilters
import com.draroren.librarian.ui.util.stringResource

/**
 * Top bar of the series-by-author screen: the search bar while searching, otherwise the app bar.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class, ExperimentalMaterial3ExpressiveApi::class)
@Suppress("LongParameterList")
@Composable
private fun SeriesTopBar(
    showSearchBar: Boolean,
    uiState: SeriesByAuthorUiState,
    onSearchQueryChanged: (String) -> Unit,
    onCloseSearch: () -> Unit,
    onNavigateBack: () -> Unit,
    onToggleFavorite: () -> Unit,
    onShowSearchBarChanged: (Boolean) -> Unit,
    onSortOrderChanged: (SeriesSortOrder) -> Unit,
    onCycleFilter: (String) -> Unit,
    onOpenSettings: (categoryRoute: String?) -> Unit,
    onNavigateToLookAndFeel: () -> Unit,
    onToggleShowAllBooks: () -> Unit,
    onSelectRandom: () -> Unit,
    onRefresh: () -> Unit,
) {
    // While searching, the search bar replaces the whole app bar, so the back button and every
    // action are hidden until search closes.
    if (showSearchBar) {
        SearchBar(
            query = uiState.searchQuery,
            onQueryChanged = onSearchQueryChanged,
            onClose = onCloseSearch,
            placeholder = stringResource("author_series_search_placeholder", uiState.authorName),
        )
    } else {
        ExpressivePrimaryTopAppBar(
            title = { TopBarTitle(uiState) },
            navigationIcon = { NavigationIcon(onNavigateBack = onNavigateBack) },
            actions = {
                TopBarActions(
                    onToggleFavorite = onToggleFavorite,
                    onShowSearchBarChanged = onShowSearchBarChanged,
                    uiState = uiState,
                    onSortOrderChanged = onSortOrderChanged,
                    onCycleFilter = onCycleFilter,
                    onOpenSettings = onOpenSettings,
                    onNavigateToLookAndFeel = onNavigateToLookAndFeel,
                    onToggleShowAllBooks = onToggleShowAllBooks,
                    onSelectRandom = onSelectRandom,
                    onRefresh = onRefresh,
                )
            },
        )
    }
}

/**
 * Top-bar trailing icons: favourite toggle, search, sort/filter, and overflow menu.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3ExpressiveApi::class)
@Suppress("LongParameterList")
@Composable
private fun RowScope.TopBarActions(
    onToggleFavorite: () -> Unit,
    onShowSearchBarChanged: (Boolean) -> Unit,
    uiState: SeriesByAuthorUiState,
    onSortOrderChanged: (SeriesSortOrder) -> Unit,
    onCycleFilter: (String) -> Unit,
    onOpenSettings: (categoryRoute: String?) -> Unit,
    onNavigateToLookAndFeel: () -> Unit,
    onToggleShowAllBooks: () -> Unit,
    onSelectRandom: () -> Unit,
    onRefresh: () -> Unit,
) {
    IconButton(
        onClick = onToggleFavorite,
        content = { FavoriteIcon(uiState) },
    )
    // The wrapper lambda is remembered and keyed on the callback. It is rebuilt only when
    // onShowSearchBarChanged changes, so IconButton is not handed a new lambda on every
    // recomposition.
    IconButton(
        onClick = remember(onShowSearchBarChanged) { { onShowSearchBarChanged(true) } },
        content = { SearchIcon() },
    )
    // Options are listed in SeriesSortOrder declaration order. The label lambda is remembered
    // without keys because it captures no parameter. The selection lambda is rebuilt only when
    // onSortOrderChanged changes.
    SortButtonWithFilters(
        currentSortOrder = uiState.sortOrder,
        sortOrderOptions = SeriesSortOrder.values().toList(),
        sortOrderLabel = remember { { order -> sortOrderLabel(order) } },
        onSortOrderSelected = remember(onSortOrderChanged) { { order -> sortOrderSelected(onSortOrderChanged, order) } },
        tagOptions = uiState.tagOptions,
        filters = uiState.filters,
        onCycleFilter = onCycleFilter,
    )
    // The settings item passes null as categoryRoute, so no category is named. The callback is
    // remembered per onOpenSettings, so the menu gets the same lambda across recompositions.
    LibrarianOverflowMenu(
        onLookAndFeelClick = onNavigateToLookAndFeel,
        onSettingsClick = remember(onOpenSettings) {
            { onOpenSettings(null) }
        },
        menuContent = { onDismiss ->
            if (uiState.genreContext != null) {
                // The show-all-books item appears only when a genre context is set.
                DropdownMenuItem(
                    text = { GenreContextMenuText(uiState = uiState) },
                    onClick = remember(onToggleShowAllBooks, onDismiss) {
                        {
                            // Each menu action runs its callback first and then closes the menu
                            // through onDismiss, so one tap both acts and dismisses.
                            onToggleShowAllBooks()
                            onDismiss()
                        }
                    },
                    leadingIcon = { GenreContextMenuIcon(uiState = uiState) },
                )
                // This divider sits inside the same check, so no stray divider is left when the
                // genre item is absent.
                HorizontalDivider()
            }
            DropdownMenuItem(
                text = { SelectRandomLabel() },
                onClick = remember(onSelectRandom, onDismiss) {
                    {
                        onSelectRandom()
                        onDismiss()
                    }
                },
            )
            HorizontalDivider()
            DropdownMenuItem(
                text = { RefreshLabel() },
                onClick = remember(onRefresh, onDismiss) {
                    {
                        onRefresh()
                        onDismiss()
                    }
                },
                leadingIcon = { RefreshIcon() },
            )
            HorizontalDivider()
        },
    )
}
