package com.draroren.librarian.ui.screens.library.components.views

import com.draroren.librarian.domain.model.Book

// Toggles the selection state of a single book.
internal class ToggleBookSelectionAction(
    private val onSelectionToggle: (Book) -> Unit,
    private val book: Book
) : () -> Unit {
    /**
     * Toggles regardless of selection mode, unlike the tap and long-press actions.
     */
    override fun invoke() {
        onSelectionToggle(book)
    }
}
