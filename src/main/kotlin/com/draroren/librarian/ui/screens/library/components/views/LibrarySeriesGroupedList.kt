/*
 * Renders the library as a scrolling list in which books sharing a series value are gathered under
 * tappable sticky headers, followed by books that have no series. LibrarySeriesGroupedList splits
 * and sorts the books once per change of the book list or sort direction. It then emits an
 * optional continue-reading block, then each series header with its rows unless the caller's
 * collapsed set names that series, and finally the standalone rows. Collapse, selection and
 * deletion state are all owned by the caller and passed in as sets, and clicks are only reported
 * back through callbacks. Every book row, in any section, is drawn by SeriesBookRow.
 */
package com.draroren.librarian.ui.screens.library.components.views

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.library.BookSort
import com.draroren.librarian.ui.screens.library.SortDirection
import com.draroren.librarian.ui.screens.library.components.items.LibraryBookListItemContent
import com.draroren.librarian.ui.util.stringResource
import kotlin.comparisons.compareBy

/**
 * Series-grouped view for the library.
 * Books are organized into collapsible groups by series name.
 * Books within each group are sorted by series number, then by title.
 * Series groups are sorted by the current sort direction (ascending/descending alphabetical).
 * Standalone books (no series) appear last, under their own header when series groups exist.
 */
@Composable
fun LibrarySeriesGroupedList(
    books: List<Book>,
    collapsedSeries: Set<String>,
    listState: LazyListState,
    onBookClick: (Book) -> Unit,
    onBookLongClick: (Book) -> Unit,
    onSeriesHeaderClick: (String) -> Unit,
    deletingBookIds: Set<Int>,
    modifier: Modifier = Modifier,
    inProgressBooks: List<Book> = emptyList(),
    showContinueReading: Boolean = false,
    sortDirection: SortDirection = SortDirection.ASCENDING,
    isSelectionMode: Boolean = false,
    selectedBookIds: Set<Int> = emptySet(),
    onSelectionToggle: (Book) -> Unit = {},
) {
    // Keyed on books and sortDirection only, so toggling a series' collapse state reuses the
    // cached split instead of regrouping. The result is a pair of sorted (series name, books)
    // pairs and the standalone list.
    val (seriesGroups, standaloneBooks) = remember(books, sortDirection) {
        // Series names compare case-insensitively, so in ascending order "alpha" sorts before
        // "Beta", and in descending order it sorts after it.
        val comparator: Comparator<String> = if (sortDirection == SortDirection.DESCENDING) {
            compareByDescending { it.lowercase() }
        } else {
            compareBy { it.lowercase() }
        }
        // Grouping uses the exact series string, so "Dune" and "dune" form two groups. Both
        // groupBy and the sort keep first-appearance order, so such case-only twins stay in the
        // order their first books arrived. Inside a group, seriesNumber is parsed as a double, so
        // "1", "2.5" and "10" order numerically. Null or unparsable values such as "II" become
        // Double.MAX_VALUE and fall to the end, where the lowercase title breaks ties.
        val groups = books
            .filter { !it.series.isNullOrBlank() }
            .groupBy { it.series!! }
            .entries
            .sortedWith(compareBy(comparator) { it.key })
            .map { (seriesName, seriesBooks) ->
                seriesName to seriesBooks.sortedWith(
                    compareBy(
                        { it.seriesNumber?.toDoubleOrNull() ?: Double.MAX_VALUE },
                        { it.title.lowercase() },
                    ),
                )
            }
        // Null or blank series counts as standalone, which is the exact complement of the filter
        // above, so every book lands in exactly one place. These books keep the incoming order and
        // are not re-sorted here.
        val standalone = books.filter { it.series.isNullOrBlank() }
        groups to standalone
    }

    // Section order is fixed: continue reading first, then the series groups, then the standalone
    // books.
    LazyColumn(
        modifier = modifier,
        state = listState,
        contentPadding = PaddingValues(vertical = 4.dp),
    ) {
        // Continue reading section
        if (showContinueReading && inProgressBooks.isNotEmpty()) {
            // The whole continue-reading block is one lazy item, so all its rows compose together
            // rather than one by one as they scroll into view.
            item(key = "continue_reading") {
                ContinueReadingSection(
                    books = inProgressBooks,
                    onBookClick = onBookClick,
                    onBookLongClick = onBookLongClick,
                    isSelectionMode = isSelectionMode,
                    selectedBookIds = selectedBookIds,
                    onSelectionToggle = onSelectionToggle,
                )
            }
        }

        // Series groups
        seriesGroups.forEach { (seriesName, seriesBooks) ->
            val isCollapsed = seriesName in collapsedSeries

            // Each header stays pinned at the top while its group's rows scroll beneath it. Its
            // string key cannot clash with the Int book-id keys used for rows.
            stickyHeader(key = "header_$seriesName") {
                SeriesGroupHeader(
                    seriesName = seriesName,
                    bookCount = seriesBooks.size,
                    isCollapsed = isCollapsed,
                    onClick = { onSeriesHeaderClick(seriesName) },
                )
            }

            // A collapsed group emits only its header, and that header still shows the group's
            // full book count.
            if (!isCollapsed) {
                renderBookItems(
                    seriesBooks,
                    deletingBookIds,
                    onBookClick,
                    onBookLongClick,
                    isSelectionMode,
                    selectedBookIds,
                    onSelectionToggle,
                )
            }
        }

        // Standalone books
        if (standaloneBooks.isNotEmpty()) {
            // The standalone header appears only when at least one series group exists to set
            // these books apart from. A library with no series shows just the rows, with no
            // header.
            if (seriesGroups.isNotEmpty()) {
                item(key = "standalone_header") {
                    StandaloneHeader()
                }
            }
            // Rows are wired the same way as in renderBookItems. In selection mode, both tap and
            // long press toggle selection instead of calling onBookClick or onBookLongClick.
            items(standaloneBooks, key = { it.id }) { book ->
                SeriesBookRow(
                    book = book,
                    isDeleting = book.id in deletingBookIds,
                    onClick = { if (isSelectionMode) onSelectionToggle(book) else onBookClick(book) },
                    onLongClick = { if (isSelectionMode) onSelectionToggle(book) else onBookLongClick(book) },
                    isSelectionMode = isSelectionMode,
                    isSelected = book.id in selectedBookIds,
                    onSelectionToggle = { onSelectionToggle(book) },
                )
                HorizontalDivider(modifier = Modifier.padding(start = 112.dp))
            }
        }
    }
}

/**
 * Emits one id-keyed row plus a divider per book. Keying by id lets Compose keep each row's state
 * when books move or when groups collapse and expand. Ids must be unique across all groups and
 * standalone books in one list.
 */
private fun LazyListScope.renderBookItems(
    books: List<Book>,
    deletingBookIds: Set<Int>,
    onBookClick: (Book) -> Unit,
    onBookLongClick: (Book) -> Unit,
    isSelectionMode: Boolean,
    selectedBookIds: Set<Int>,
    onSelectionToggle: (Book) -> Unit,
) {
    items(books, key = { it.id }) { book ->
        SeriesBookRow(
            book = book,
            isDeleting = book.id in deletingBookIds,
            onClick = { if (isSelectionMode) onSelectionToggle(book) else onBookClick(book) },
            onLongClick = { if (isSelectionMode) onSelectionToggle(book) else onBookLongClick(book) },
            isSelectionMode = isSelectionMode,
            isSelected = book.id in selectedBookIds,
            onSelectionToggle = { onSelectionToggle(book) },
        )
        HorizontalDivider(modifier = Modifier.padding(start = 112.dp))
    }
}

/**
 * A full-width bar that reports taps to the caller. It holds no collapse state of its own, so the
 * arrow reflects only the isCollapsed value passed in. While collapsed, the arrow points down and
 * reads "Expand"; while open, it points up and reads "Collapse".
 */
@Composable
private fun SeriesGroupHeader(
    seriesName: String,
    bookCount: Int,
    isCollapsed: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .combinedClickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.MenuBook,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        // Weight 1 gives the name and count all the remaining width, which pushes the arrow to the
        // end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = seriesName,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // Groups come from groupBy, so a header's count is at least one. Only exactly one uses
            // the singular wording.
            Text(
                text = if (bookCount == 1) "1 book" else "$bookCount books",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Icon(
            imageVector = if (isCollapsed) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp,
            contentDescription = if (isCollapsed) "Expand" else "Collapse",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Styled like SeriesGroupHeader but with no icon, count or click handler. It is emitted as a plain
 * item, so it scrolls away instead of sticking.
 */
@Composable
private fun StandaloneHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = stringResource("library_series_standalone"),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * A shared row used by every section. The whole row handles tap and long press through lambdas
 * that the caller has already bound to this book.
 */
@Composable
private fun SeriesBookRow(
    book: Book,
    isDeleting: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onSelectionToggle: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox ignores the new checked value and just calls onSelectionToggle. Its shown
        // state therefore always comes from isSelected, which is derived from the caller's
        // selectedBookIds.
        if (isSelectionMode) {
            Checkbox(
                checked = isSelected,
                onCheckedChange = { onSelectionToggle() },
            )
        } else {
            // Outside selection mode, a 4 dp spacer takes the checkbox's place at the start of the
            // row.
            Spacer(modifier = Modifier.width(4.dp))
        }
        // The sort mode is fixed to SERIES here, whatever sort the rest of the library screen
        // uses.
        LibraryBookListItemContent(
            book = book,
            sortMode = BookSort.SERIES,
            isDeleting = isDeleting,
        )
    }
}

@Preview
@Composable
private fun LibrarySeriesGroupedListPreview() {
    MaterialTheme {
    }
}

private fun previewBook(id: Int, title: String, author: String, series: String?, seriesNumber: String?) =
    com.draroren.librarian.domain.model.Book(
        id = id,
        title = title,
        author = author,
        series = series,
        seriesNumber = seriesNumber,
    )

/** The in-progress books, shown above the series groups. */
@Composable
private fun ContinueReadingSection(
    books: List<Book>,
    onBookClick: (Book) -> Unit,
    onBookLongClick: (Book) -> Unit,
    isSelectionMode: Boolean,
    selectedBookIds: Set<Int>,
    onSelectionToggle: (Book) -> Unit,
) {
    // Rows here are never marked as deleting and get no dividers of their own. A single full-width
    // divider at the end separates the block from the series groups. Nothing here removes these
    // books from books, so a book in both lists appears in both places.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource("library_continue_reading"),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        )
        books.forEach { book ->
            SeriesBookRow(
                book = book,
                isDeleting = false,
                onClick = { if (isSelectionMode) onSelectionToggle(book) else onBookClick(book) },
                onLongClick = { if (isSelectionMode) onSelectionToggle(book) else onBookLongClick(book) },
                isSelectionMode = isSelectionMode,
                isSelected = book.id in selectedBookIds,
                onSelectionToggle = { onSelectionToggle(book) },
            )
        }
        HorizontalDivider()
    }
}
