/*
 * Renders one queue row for a lazy list position by resolving the book id at that position to a
 * library book and handing it, with queue state and the callbacks, to QueueItemRow.
 */
package com.draroren.librarian.ui.screens.queue

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.PlayQueue

/**
 * Content factory for [androidx.compose.foundation.lazy.LazyListScope.itemsIndexed] where
 * each item is a bookId from the queue.
 */
class QueueItemContent(
    private val items: List<Int>,
    private val libraryBooks: List<Book>,
    private val queue: PlayQueue,
    private val onPlayBook: (Int) -> Unit,
    private val onRemoveBook: (Int) -> Unit,
    private val onMoveUp: (Int) -> Unit,
    private val onMoveDown: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, position: Int) {
        val bookId = items[position]
        // Ids of zero or below skip the library lookup, so book is null for them, as it also is
        // when no library book has that id.
        val book = if (bookId > 0) libraryBooks.firstOrNull { it.id == bookId } else null
        // isCurrentlyPlaying compares the position in items with queue.currentIndex, not the book
        // id.
        QueueItemRow(
            book = book,
            remoteInfo = queue.remoteInfoForId(bookId),
            index = position,
            queueSize = queue.bookIds.size,
            isCurrentlyPlaying = position == queue.currentIndex,
            bookId = bookId,
            onPlayBook = onPlayBook,
            onRemoveBook = onRemoveBook,
            onMoveUp = onMoveUp,
            onMoveDown = onMoveDown,
        )
    }
}
