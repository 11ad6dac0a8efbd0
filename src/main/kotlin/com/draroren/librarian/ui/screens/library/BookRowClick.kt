/*
 * Builds a book row's click handler that checks selection mode when clicked, not when the lambda
 * is built.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.model.Book

internal fun bookRowClick(
    book: Book,
    isSelectionMode: MutableState<Boolean>,
    showSearchPopup: MutableState<Boolean>,
    selectedBookIds: MutableState<Set<Int>>,
    bookContextMenuBook: MutableState<Book?>,
): () -> Unit = {
    if (isSelectionMode.value) {
        toggleSelection(isSelectionMode, showSearchPopup, selectedBookIds, book)
    } else {
        // Outside selection mode, the clicked book becomes the context-menu target.
        bookContextMenuBook.value = book
    }
}
