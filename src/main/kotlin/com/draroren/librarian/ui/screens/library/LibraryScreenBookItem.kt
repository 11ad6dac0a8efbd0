/*
 * Renders one book as a grid item and builds its click and long-click handlers from the screen's
 * shared state holders. The handlers get the MutableState objects themselves rather than their
 * current values. The display flags are read from those states during composition, so a change to
 * the selection, deleting or notes sets redraws this item.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.library.components.items.LibraryBookGridItem

/**
 * LibraryScreen internal composable.
 */
@Composable
internal fun LibraryScreenBookItem(
    book: Book,
    isSelectionMode: MutableState<Boolean>,
    selectedBookIds: MutableState<Set<Int>>,
    showSearchPopup: MutableState<Boolean>,
    bookContextMenuState: MutableState<Book?>,
    uiState: State<LibraryUiState>,
    navController: NavController
) {
    // Remembered so the click handler is rebuilt only when the book or the navigation controller
    // changes, not on every recomposition.
    val onBookClick = remember(book, navController) {
        BookOnClick(book, navController, isSelectionMode, showSearchPopup, selectedBookIds)
    }
    // Keyed only on book because this handler takes no navController; it gets the context-menu
    // state holder instead.
    val onBookLongClick = remember(book) {
        BookItemPress(book, isSelectionMode, showSearchPopup, selectedBookIds, bookContextMenuState)
    }
    // The three flags are set lookups by book.id, so a book is flagged only when its id is in the
    // matching set, and an empty set flags none.
    LibraryBookGridItem(
        book = book,
        onClick = onBookClick,
        onLongClick = onBookLongClick,
        sortMode = uiState.value.selectedSort,
        isDeleting = uiState.value.deletingBookIds.contains(book.id),
        isSelectionMode = isSelectionMode.value,
        isSelected = selectedBookIds.value.contains(book.id),
        hasNotes = uiState.value.booksWithNotes.contains(book.id)
    )
}
