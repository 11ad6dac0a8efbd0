/*
 * Adapts a (Boolean) -> Unit change callback for one book to toggleSelection, passing the shared
 * selection states and the book given at construction.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.model.Book

internal class BookSelectionChange(
    private val book: Book,
    private val isSelectionMode: MutableState<Boolean>,
    private val showSearchPopup: MutableState<Boolean>,
    private val selectedBookIds: MutableState<Set<Int>>,
) : (Boolean) -> Unit {
    /** Toggles the book's selection whatever the new checked state is. */
    override fun invoke(selected: Boolean) {
        // The book comes from the constructor, so each instance serves one book.
        toggleSelection(isSelectionMode, showSearchPopup, selectedBookIds, book)
    }
}
