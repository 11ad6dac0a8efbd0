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
    lb: Book,
    isSelectionMode: MutableState<Boolean>,
    selectedBookIds: MutableState<Set<Int>>,
    showSearchPopup: MutableState<Boolean>,
    bookContextMenuState: MutableState<Book?>,
    uiState: State<LibraryUiState>,
    navController: NavController
) {
    // Rebuilt only when the book or controller changes; state holders pass as objects, so their
    // current values stay visible.
    val onBookClick = remember(lb, navController) {
        BookOnClick(lb, navController, isSelectionMode, showSearchPopup, selectedBookIds)
    }
    // Keyed on the book only.
    val onBookLongClick = remember(lb) {
        BookItemPress(lb, isSelectionMode, showSearchPopup, selectedBookIds, bookContextMenuState)
    }
    // Reading .value here recomposes this item when sort, selection, or the deleting and notes
    // sets change.
    LibraryBookGridItem(
        book = lb,
        onClick = onBookClick,
        onLongClick = onBookLongClick,
        sortMode = uiState.value.selectedSort,
        isDeleting = uiState.value.deletingBookIds.contains(lb.id),
        isSelectionMode = isSelectionMode.value,
        isSelected = selectedBookIds.value.contains(lb.id),
        hasNotes = uiState.value.booksWithNotes.contains(lb.id)
    )
}
