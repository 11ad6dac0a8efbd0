/*
 * Shows one row of the statistics book list. BookStatsItem picks the book by index, derives
 * started and done flags from the selected filter and the book's fields, and remembers its click
 * and play callbacks. BookStatsRowItem lays them out, choosing the leading icon by stage and
 * adding a play button only when a play callback exists.
 */
package com.draroren.librarian.ui.screens.statistics

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier

/**
 * Item of Statistics screen book list.
 */
@Composable
internal inline fun BookStatsItem(
    items: List<Book>,
    index: Int,
    noinline onBookClick: (Book) -> Unit,
    noinline onPlayBook: (Book) -> Unit,
    selectedFilter: MutableState<BookStatsFilter>,
) {
    // The index must lie within items, or the lookup throws.
    val book = items[index]
    // Started comes only from the filter, never from the book.
    val isStarted = selectedFilter.value == BookStatsFilter.STARTED
    // Any one of four checks marks the row done, so every row under the finished filter counts as
    // done.
    val isDone = selectedFilter.value == BookStatsFilter.FINISHED ||
        book.isFinished || book.status == BookStatus.Finished || book.isRead
    // Keyed on handler and book, so the lambda stays the same object until either changes.
    val onClick = remember(onBookClick, book) { { onBookClick(book) } }
    // Play is only offered for downloaded books with a known content path
    val onPlay =
        if (book.isDownloaded && !book.contentPath.isNullOrBlank()) {
            remember(onPlayBook, book) {
                {
                    onPlayBook(book)
                }
            }
        } else {
            // Null here hides the trailing play button.
            null
        }

    BookStatsRowItem(
        book = book,
        isStarted = isStarted,
        isDone = isDone,
        onClick = onClick,
        onPlay = onPlay,
        )
}

/** One book of the statistics lists: title, author, its stage and a play button when it can play. */
@Composable
internal fun BookStatsRowItem(
    book: Book,
    isStarted: Boolean,
    isDone: Boolean,
    onClick: () -> Unit,
    onPlay: (() -> Unit)?,
) {
    ListItem(
        headlineContent = { Text(book.title) },
        supportingContent = book.author?.let { author -> { Text(author) } },
        leadingContent = {
            Icon(
                when {
                    // Done is tested first, so a row both started and done shows the check mark.
                    isDone -> Icons.Default.CheckCircle
                    isStarted -> Icons.Default.Schedule
                    else -> Icons.Default.Book
                },
                contentDescription = null,
            )
        },
        trailingContent = onPlay?.let { play ->
            {
                IconButton(onClick = play) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                }
            }
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
