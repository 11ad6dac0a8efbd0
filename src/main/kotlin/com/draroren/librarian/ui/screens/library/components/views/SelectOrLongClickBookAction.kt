package com.draroren.librarian.ui.screens.library.components.views

import com.draroren.librarian.domain.model.Book

// Long-press behavior for a book item: toggle selection while in selection
// mode, otherwise forward to the long-click handler.
internal class SelectOrLongClickBookAction(
    private val isSelectionMode: Boolean,
    private val onSelectionToggle: (Book) -> Unit,
    private val book: Book,
    private val onBookLongClick: (Book) -> Unit
) : () -> Unit {
    override fun invoke() {
        // While selection mode is on, a long press only toggles the book and never reaches the
        // long-click handler.
        if (isSelectionMode) onSelectionToggle(book) else onBookLongClick(book)
    }
}
