/*
 * Draws the grid cell at an index as a book card, with click and long-click handlers bound to that
 * cell's book.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.draroren.librarian.domain.model.Book

private class BookGridItem(private val items: List<Any>, private val onBookClick: (Book) -> Unit, private val onBookLongClick: (Book) -> Unit) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // Each item must be a Book; any other type fails this cast at runtime.
        val book = items[index] as Book
        // Keying remember on callback and book keeps the same handler until either one changes.
        BookCard(
            book = book,
            onClick = remember(onBookClick, book) { BookClickAction(onBookClick, book) },
            onLongClick = remember(onBookLongClick, book) { BookLongClickAction(onBookLongClick, book) }
        )
    }
}
