/*
 * Renders one queue entry: reads the item at an index as a numeric book id, looks up the book, and
 * shows a QueueItemRow flagged by queue-current and currently-playing id matches, with play and
 * remove callbacks bound to that id.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.PlayQueue

/**
 * Item content composable for queue items.
 */
private class QueueItemContent(
    private val items: List<Any?>,
    private val bookMap: Map<Int, Book>,
    private val queue: PlayQueue,
    private val currentlyPlayingBookId: Int?,
    private val onPlayNow: (Int) -> Unit,
    private val onRemoveBook: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A non-Number item throws ClassCastException; toInt truncates, so 3.9 becomes 3.
        val bookId = (items[index] as Number).toInt()
        val book = bookMap[bookId]
        // Books missing from the map are skipped
        if (book != null) {
            QueueItemRow(
                book,
                queue.currentBookId == bookId,
                currentlyPlayingBookId == bookId,
                { onPlayNow(bookId) },
                { onRemoveBook(bookId) }
            )
        }
    }
}
