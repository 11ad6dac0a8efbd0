package com.draroren.librarian.ui.screens.statistics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus

/**
 * Item of Statistics screen book list.
 */
@Composable
private inline fun BookStatsItem(
    items: List<Book>,
    index: Int,
    noinline onBookClick: (Book) -> Unit,
    noinline onPlayBook: (Book) -> Unit,
    selectedFilter: MutableState<BookStatsFilter>,
) {
    val book = items[index]
    val isStarted = selectedFilter.value == BookStatsFilter.STARTED
    // Done holds whenever the Finished filter is active, even if the book itself reports neither
    // finished nor read.
    val isDone = selectedFilter.value == BookStatsFilter.FINISHED ||
        book.isFinished() || book.status == BookStatus.Finished || book.isRead()
    // Keyed on the callback and book, so the lambda keeps its identity across recompositions until
    // either changes.
    val onClick = remember(onBookClick, book) { { onBookClick(book) } }
    // Play is only offered for downloaded books with a known content path
    val onPlay =
        if (book.isDownloaded() && !book.contentPath.isNullOrBlank()) {
            remember(onPlayBook, book) {
                {
                    onPlayBook(book)
                }
            }
        } else {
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
