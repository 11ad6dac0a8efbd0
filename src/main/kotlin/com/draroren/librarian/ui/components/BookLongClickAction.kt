/*
 * Binds one book to a long-click callback, giving the card a handler that takes no arguments.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.model.Book

internal class BookLongClickAction(
    private val onBookLongClick: (Book) -> Unit,
    private val book: Book
) : Function0<Unit> {
    override fun invoke() {
        onBookLongClick(book)
    }
}
