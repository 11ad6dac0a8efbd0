/*
 * Renders the books tab and the series tab of a genre detail screen. Each composable reads a tab
 * UI state and shows a spinner, an empty-state message, or the loaded items. The books tab passes
 * its layout and paging to BookCollection. The series tab builds its own adaptive grid or list and
 * calls onLoadMore when the last loaded series becomes visible. The caller owns both scroll states
 * and every callback, so each layout keeps its scroll position however often the tab recomposes.
 */
package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.remote.dto.GenreSeriesItemDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.components.BookCollection
import com.draroren.librarian.ui.components.SERIES_GRID_MIN_CELL_SIZE
import com.draroren.librarian.ui.components.SeriesCoverGridCard
import com.draroren.librarian.ui.components.SeriesCoverListItem
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * onBookClick receives only the book's id, while onBookLongClick receives the whole Book. Both
 * scroll states are required because BookCollection picks one of them based on isGridView.
 */
@Composable
fun GenreBooksTabContent(
    uiState: GenreBooksTabUiState,
    onBookClick: (Int) -> Unit,
    onBookLongClick: (Book) -> Unit = {},
    onLoadMore: () -> Unit,
    gridState: LazyGridState,
    listState: LazyListState,
    modifier: Modifier = Modifier
) {
    // Branch order matters: the loading check must come before the empty check, or the first load
    // would show the "no books" message instead of a spinner.
    when {
        uiState.isLoading && uiState.books.isEmpty() -> {
            Box(
                modifier = modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }
        }

        // Reached only when no load is running and there are no books, so the message never
        // flashes during the first fetch.
        uiState.books.isEmpty() -> {
            Box(
                modifier = modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    stringResource("browse_no_books_in_genre"),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        else -> {
            // Books is non-empty here, so isLoading can only mean a later page is loading, which
            // is why it is passed as isLoadingMore.
            BookCollection(
                books = uiState.books,
                isGrid = uiState.isGridView,
                onBookClick = { onBookClick(it.id) },
                onBookLongClick = onBookLongClick,
                modifier = modifier,
                hasMore = uiState.hasMore,
                isLoadingMore = uiState.isLoading,
                onLoadMore = onLoadMore,
                gridState = gridState,
                listState = listState
            )
        }
    }
}

/**
 * Unlike the books tab, this composable detects the end of the list itself and calls onLoadMore.
 * Each click passes the whole series DTO rather than just an id.
 */
@Composable
fun GenreSeriesTabContent(
    uiState: GenreSeriesTabUiState,
    onSeriesClick: (GenreSeriesItemDto) -> Unit,
    onLoadMore: () -> Unit,
    gridState: LazyGridState,
    listState: LazyListState,
    modifier: Modifier = Modifier
) {
    // Same order as the books tab: a spinner only while the first page loads, then the empty
    // message, then the chosen layout.
    when {
        uiState.isLoading && uiState.series.isEmpty() -> {
            Box(
                modifier = modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }
        }

        uiState.series.isEmpty() -> {
            Box(
                modifier = modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    stringResource("browse_no_series_in_genre"),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // isGridView is checked only after the list is known to be non-empty, so the grid or list
        // state is used only when there is content to scroll.
        uiState.isGridView -> {
            // Request the next page once the last loaded series scrolls into view
            LaunchedEffect(gridState, uiState.series.size, uiState.hasMore, uiState.isLoading) {
                // snapshotFlow re-reads the layout whenever it changes, and distinctUntilChanged
                // lets only a new last-visible index through. With 20 series the threshold is 19,
                // so the request fires once item 19 is on screen. The effect restarts when size,
                // hasMore or isLoading changes, so the check always uses the current uiState. On
                // restart snapshotFlow emits the current index at once. If a finished page leaves
                // the new last item already visible, the next page is requested without any
                // further scrolling.
                snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
                    .distinctUntilChanged()
                    .collect { lastVisibleIndex ->
                        if (lastVisibleIndex != null &&
                            lastVisibleIndex >= uiState.series.size - 1 &&
                            uiState.hasMore &&
                            !uiState.isLoading
                        ) {
                            // Calls are not deduplicated here beyond the isLoading check, so the
                            // caller must set isLoading promptly to avoid a second request for the
                            // same page.
                            onLoadMore()
                        }
                    }
            }
            // Adaptive columns fit as many cells as the width allows, each at least
            // SERIES_GRID_MIN_CELL_SIZE wide. The column count therefore changes with screen width
            // rather than being fixed.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(SERIES_GRID_MIN_CELL_SIZE),
                modifier = modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keys must be unique: two series with the same id make the lazy grid throw.
                items(uiState.series, key = { it.id }) { series ->
                    GenreSeriesGridCard(series = series, onClick = { onSeriesClick(series) })
                }
            }
        }

        else -> {
            // Request the next page once the last loaded series scrolls into view
            LaunchedEffect(listState, uiState.series.size, uiState.hasMore, uiState.isLoading) {
                // Same paging trigger as the grid branch, reading the list's layout instead. It
                // restarts on the same three state values, so its behaviour after a page loads is
                // identical.
                snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
                    .distinctUntilChanged()
                    .collect { lastVisibleIndex ->
                        if (lastVisibleIndex != null &&
                            lastVisibleIndex >= uiState.series.size - 1 &&
                            uiState.hasMore &&
                            !uiState.isLoading
                        ) {
                            onLoadMore()
                        }
                    }
            }
            // A single column needs only vertical spacing. The 16dp padding and 12dp gaps match
            // the grid so both layouts look alike.
            LazyColumn(
                modifier = modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Series ids must be unique here as well, or the lazy list throws on the duplicate
                // key.
                items(uiState.series, key = { it.id }) { series ->
                    GenreSeriesListItem(series = series, onClick = { onSeriesClick(series) })
                }
            }
        }
    }
}

/**
 * The label counts only this series' books within the genre (bookCountInGenre), not every book in
 * the series. It is formatted through the browse_series_book_count resource with that number.
 */
@Composable
private fun GenreSeriesGridCard(series: GenreSeriesItemDto, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The card shows only the first author, and passes null when the list is empty.
    SeriesCoverGridCard(
        name = series.name,
        bookCountLabel = stringResource("browse_series_book_count", series.bookCountInGenre),
        coverUrls = series.coverUrls,
        onClick = onClick,
        modifier = modifier,
        author = series.authors.firstOrNull()
    )
}

/**
 * Takes exactly the same fields as the grid card, including the first-author fallback to null. A
 * change to what one layout shows should be made in both.
 */
@Composable
private fun GenreSeriesListItem(series: GenreSeriesItemDto, onClick: () -> Unit, modifier: Modifier = Modifier) {
    SeriesCoverListItem(
        name = series.name,
        bookCountLabel = stringResource("browse_series_book_count", series.bookCountInGenre),
        coverUrls = series.coverUrls,
        onClick = onClick,
        modifier = modifier,
        author = series.authors.firstOrNull()
    )
}

@Preview
@Composable
private fun GenreBooksTabContentPreview() {
    MaterialTheme {}
}

@Preview
@Composable
private fun GenreSeriesTabContentPreview() {
    MaterialTheme {}
}

@Preview
@Composable
private fun GenreSeriesTabContentGridPreview() {
    MaterialTheme {}
}
