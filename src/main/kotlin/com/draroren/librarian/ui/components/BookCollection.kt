/*
 * Shows books in an adaptive grid or a single column, chosen by isGrid, with optional header and
 * footer rows and a spinner row while the next page loads. In both modes a LaunchedEffect reads
 * the lazy state's last visible item index through snapshotFlow and calls onLoadMore once that
 * index reaches the last book, so scrolling drives paging. The caller owns the paging flags:
 * requests stop only while isLoading or isLoadingMore is true or hasMore is false. Scroll states
 * default to remembered ones but can be passed in to keep position across recompositions.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.Book
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Minimum column width for GridCells.Adaptive. For example, a 600 dp area minus 32 dp of padding
 * leaves 568 dp, and with 12 dp spacing, (568 + 12) / (140 + 12) rounds down to 3 columns.
 */
private val BOOK_GRID_MIN_CELL_SIZE: Dp = 140.dp

/**
 * Renders a list of books either as a grid or list. Handles lazy loading by calling
 * [onLoadMore] when the user scrolls near the end.
 *
 * When [hasMore] is true and neither [isLoading] nor [isLoadingMore] is set, [onLoadMore]
 * is triggered when the last visible item index reaches [books.size] - 1 (end of list),
 * so we load the next page when the user has reached the end.
 */
@Composable
fun BookCollection(
    books: List<Book>,
    isGrid: Boolean,
    onBookClick: (Book) -> Unit,
    modifier: Modifier = Modifier,
    onBookLongClick: ((Book) -> Unit)? = {},
    onBookSuggestEdit: ((Book) -> Unit)? = null,
    onDownloadDirectoryNotSet: ((String) -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    hasMore: Boolean = false,
    isLoading: Boolean = false,
    isLoadingMore: Boolean = false,
    onLoadMore: (() -> Unit)? = {},
    gridState: LazyGridState = rememberLazyGridState(),
    listState: LazyListState = rememberLazyListState(),
    header: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null
) {
    // A request may be sent only when more pages exist and no first-page or next-page load is
    // running, so one scroll cannot stack requests.
    val showLoadMore = hasMore && !isLoading && !isLoadingMore

    if (isGrid) {
        // Grid: scroll to last item -> load next page (grid uses index of last visible)
        LaunchedEffect(gridState, books.size, showLoadMore) {
            // The effect restarts when books.size or showLoadMore changes, so the collector always
            // sees current values. distinctUntilChanged skips layout passes that leave the index
            // the same. Example: with 20 books, index 19 on screen fires; once books.size becomes
            // 40, the restarted flow waits for index 39.
            snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
                .distinctUntilChanged()
                .collect { lastVisibleIndex ->
                    if (showLoadMore && books.isNotEmpty() && lastVisibleIndex != null && lastVisibleIndex >= books.size - 1) {
                        // onLoadMore may be null, and then reaching the end does nothing.
                        onLoadMore?.invoke()
                    }
                }
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(BOOK_GRID_MIN_CELL_SIZE),
            modifier = modifier.fillMaxSize(),
            state = gridState,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (header != null) {
                // The span covers maxLineSpan so the header fills a whole row instead of one cell.
                item(
                    span = { GridItemSpan(maxLineSpan) }
                ) {
                    header()
                }
            }
            // Book ids are item keys, so existing cells keep their state when pages are appended.
            // Compose rejects duplicate keys, so ids must be unique within books.
            items(
                count = books.size,
                key = { books[it].id }
            ) { index ->
                val book = books[index]
                BookListItem(
                    book = book,
                    onClick = { onBookClick(book) },
                    onLongClick = onBookLongClick?.let { { it(book) } }
                )
            }
            // The spinner appears only during a next-page load and spans the full row below the
            // last books.
            if (isLoadingMore) {
                item(
                    span = { GridItemSpan(maxLineSpan) }
                ) {
                    LoadMoreIndicator()
                }
            }
            if (footer != null) {
                item(
                    span = { GridItemSpan(maxLineSpan) }
                ) {
                    footer()
                }
            }
        }
    } else {
        // List: scroll to last item -> load next page (list uses index of last visible)
        LaunchedEffect(listState, books.size, showLoadMore) {
            // This is the same paging check as the grid, read from the column's state.
            snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
                .distinctUntilChanged()
                .collect { lastVisibleIndex ->
                    if (showLoadMore && books.isNotEmpty() && lastVisibleIndex != null && lastVisibleIndex >= books.size - 1) {
                        onLoadMore?.invoke()
                    }
                }
        }
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            state = listState,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (header != null) {
                // Column items already fill the width, so no span is needed.
                item {
                    header()
                }
            }
            items(
                count = books.size,
                key = { books[it].id }
            ) { index ->
                val book = books[index]
                BookListItem(
                    book = book,
                    onClick = { onBookClick(book) },
                    onLongClick = onBookLongClick?.let { { it(book) } },
                    onSuggestEdit = onBookSuggestEdit?.let { { it(book) } },
                    onDownloadDirectoryNotSet = onDownloadDirectoryNotSet
                )
            }
            if (isLoadingMore) {
                item {
                    LoadMoreIndicator()
                }
            }
            if (footer != null) {
                item {
                    footer()
                }
            }
        }
    }
}

@Composable
private fun LoadMoreIndicator() {
    // A full-width centered box places the spinner in the middle of its row, padded away from the
    // last book.
    Box(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}

