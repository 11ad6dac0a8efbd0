package com.draroren.librarian.ui.screens.library.components.views

import com.draroren.librarian.domain.model.Book

/** Long-click action: toggles selection in selection mode, otherwise forwards the long click. */
internal class BookLongClickAction(
    private val isSelectionMode: Boolean,
    private val onSelectionToggle: (Book) -> Unit,
    private val book: Book,
    private val onBookLongClick: (Book) -> Unit
) : () -> Unit {
    private fun handleClick() {
        // Mode is captured at construction, so switching modes needs a new instance; the remember
        // keys in SeriesBookItemContent rebuild it.
        if (isSelectionMode) {
            onSelectionToggle(book)
        } else {
            onBookLongClick(book)
        }
    }

    override fun invoke() {
        handleClick()
    }
}
