/*
 * Bundles a book and its callbacks into a parameterless function that a view can keep as its click
 * handler; selection mode is fixed when the instance is built.
 */
package com.draroren.librarian.ui.screens.library.components.views

import com.draroren.librarian.domain.model.Book

/** Click action: toggles selection in selection mode, otherwise forwards the click. */
internal class BookClickAction(
    private val isSelectionMode: Boolean,
    private val onSelectionToggle: (Book) -> Unit,
    private val book: Book,
    private val onBookClick: (Book) -> Unit
) : () -> Unit {
    private fun handleClick() {
        // The flag is captured once, so a mode change needs a new instance.
        if (isSelectionMode) {
            onSelectionToggle(book)
        } else {
            onBookClick(book)
        }
    }

    override fun invoke() {
        handleClick()
    }
}
