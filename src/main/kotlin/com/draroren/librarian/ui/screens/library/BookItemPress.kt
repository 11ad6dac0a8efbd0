/*
 * Handles a press on one book as a no-argument callback whose effect depends on the selection mode
 * when it fires, not when the object is built.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.model.Book

internal class BookItemPress(
    private val book: Book,
    private val isSelectionMode: MutableState<Boolean>,
    private val showSearchPopup: MutableState<Boolean>,
    private val selectedBookIds: MutableState<Set<Int>>,
    private val bookContextMenuBook: MutableState<Book?>,
) : () -> Unit {
    /** In selection mode toggles the book's selection, otherwise opens its context menu. */
    override fun invoke() {
        // Selection mode is read on every press, so a mode change after construction takes effect
        // on the next press.
        if (isSelectionMode.value) {
            toggleSelection(isSelectionMode, showSearchPopup, selectedBookIds, book)
        } else {
            // Storing the book in this state is how the context menu learns which book it belongs
            // to.
            bookContextMenuBook.value = book
        }
    }
}
