/*
 * Binds one book to an edit callback, so a plain handler passes it on.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.model.Book

private class EditBookAction(
    private val edit: (Book) -> Unit,
    private val book: Book
) : Function0<Unit> {
    override fun invoke() {
        edit(book)
    }
}
