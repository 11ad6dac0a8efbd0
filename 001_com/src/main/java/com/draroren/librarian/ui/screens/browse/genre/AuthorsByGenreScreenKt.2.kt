package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draroren.librarian.ui.components.GridListToggle
import com.draroren.librarian.ui.components.LibrarianOverflowMenu
import com.draroren.librarian.ui.components.SortButtonWithFilters

/** Navigate back icon button for authors top bar. */
@Composable
private fun navigateBackButton(onNavigateBack: () -> Unit) {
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
    onCycleBooksFilter: (com.draroren.librarian.domain.model.FilterState) -> Unit,
    onToggleBooksViewMode: () -> Unit,
    seriesUiState: GenreSeriesTabUiState,
    onSeriesSortChanged: (SeriesSortOrder) -> Unit,
    onCycleSeriesFilter: (com.draroren.librarian.domain.model.FilterState) -> Unit,
    onToggleSeriesViewMode: () -> Unit,
    onShowSearchBarChanged: (Boolean) -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToLookAndFeel: () -> Unit,
    onSelectRandom: () -> Unit,
    onRefresh: () -> Unit,
    onSortOrderChanged: (AuthorSortOrder) -> Unit,
    uiState: AuthorsByGenreUiState,
) {
    // Each tab gets its own actions ahead of the shared overflow menu; the books and series tabs
    // read separate state and callbacks, so their sort, filters and view mode never affect each
    // other.
    when (selectedTab) {
        GenreDetailTab.BOOKS -> {
            // Every BookSortOrder entry is offered, in declaration order, so a new enum value
            // shows up here without further changes.
            SortButtonWithFilters(
                currentOrder = booksUiState.sort,
                allOrders = BookSortOrder.entries.toList(),
                labelOf = { it.displayName },
                onOrderChanged = onBooksSortChanged,
                tagOptions = booksUiState.tagOptions,
                filters = booksUiState.filters,
                onFilterCycled = onCycleBooksFilter,
            )
            GridListToggle(isGridView = booksUiState.isGridView, onToggle = onToggleBooksViewMode)
        }
        GenreDetailTab.SERIES -> {
            SortButtonWithFilters(
                currentOrder = seriesUiState.sort,
                allOrders = SeriesSortOrder.entries.toList(),
                labelOf = { it.displayName },
                onOrderChanged = onSeriesSortChanged,
                tagOptions = seriesUiState.tagOptions,
                filters = seriesUiState.filters,
                onFilterCycled = onCycleSeriesFilter,
            )
            GridListToggle(isGridView = seriesUiState.isGridView, onToggle = onToggleSeriesViewMode)
        }
        GenreDetailTab.AUTHORS -> {
            // This only asks for the search bar to be shown; nothing in this function hides it
            // again.
            IconButton(onClick = { onShowSearchBarChanged(true) }) {
                Icon(imageVector = Icons.Default.Search, contentDescription = "Search")
            }
        }
    }

    // The menu is shown on every tab. Outside the authors tab the content lambda returns at once,
    // so only the items LibrarianOverflowMenu adds itself appear.
    LibrarianOverflowMenu(
        onNavigateToSettings = onNavigateToSettings,
        onNavigateToLookAndFeel = onNavigateToLookAndFeel,
    ) { onDismiss ->
        if (selectedTab != GenreDetailTab.AUTHORS) return@LibrarianOverflowMenu
        // The check mark follows uiState.sortOrder, not the tapped item, so it moves only once the
        // new order reaches the state.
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
        // This separates the sort choices from the one-off actions below it.
        HorizontalDivider()
        // Each action calls its callback before onDismiss, so the menu closes after the action has
        // been requested.
        DropdownMenuItem(
            text = { Text(text = "Random") },
            onClick = {
                onSelectRandom()
                onDismiss()
            },
        )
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
