package com.draroren.librarian.ui.screens.library.components.views

import com.draroren.librarian.domain.model.Book

// Tap behavior for a book item: toggle selection while in selection mode,
// otherwise open the book.
internal class SelectOrOpenBookAction(
    private val isSelectionMode: Boolean,
    private val onSelectionToggle: (Book) -> Unit,
    private val book: Book,
    private val onBookClick: (Book) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Selection mode takes precedence: while it is on, a tap only toggles the book and never
        // opens it.
        if (isSelectionMode) onSelectionToggle(book) else onBookClick(book)
    }
}
