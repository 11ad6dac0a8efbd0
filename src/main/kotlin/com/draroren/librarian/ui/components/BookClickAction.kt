/*
 * Binds one book to a click callback, giving the card a handler that takes no arguments.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.model.Book

internal class BookClickAction(
    private val onBookClick: (Book) -> Unit,
    private val book: Book
) : Function0<Unit> {
    override fun invoke() {
        onBookClick(book)
    }
}
