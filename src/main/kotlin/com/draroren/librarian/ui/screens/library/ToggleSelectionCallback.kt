/*
 * Wraps toggleSelection in a per-book callback that binds the three selection states once, so
 * callers only pass the book.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.model.Book

internal fun toggleSelectionCallback(
    isSelectionMode: MutableState<Boolean>,
    showSearchPopup: MutableState<Boolean>,
    selectedBookIds: MutableState<Set<Int>>,
    ): (Book) -> Unit = { book: Book ->
    toggleSelection(isSelectionMode, showSearchPopup, selectedBookIds, book)
}
