/*
 * Binds the shared selection-mode, search-popup and selected-id states once, so a menu can toggle
 * any book's selection through a plain (Book) -> Unit call.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.model.Book

internal class ToggleBookSelectionFromMenu(
    private val isSelectionMode: MutableState<Boolean>,
    private val showSearchPopup: MutableState<Boolean>,
    private val selectedBookIds: MutableState<Set<Int>>,
) : (Book) -> Unit {
    /** Toggles the selection of the given book. */
    override fun invoke(book: Book) {
        toggleSelection(isSelectionMode, showSearchPopup, selectedBookIds, book)
    }
}
