package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.MutableState

/**
 * Delete selected books from the library.
 * Uses direct deleteBook calls for each selected book ID, then clears the selection.
 */
internal suspend fun deleteSelectedBooks(
    idsToDelete: List<Int>,
    libraryViewModel: LibraryViewModel,
    isSelectionMode: MutableState<Boolean>,
    selectedBookIds: MutableState<Set<Int>>,
) {
    // Each deleteBook result is ignored, so the selection is cleared even if some deletions fail.
    idsToDelete.forEach { bookId -> libraryViewModel.deleteBook(bookId) }
    clearSelection(isSelectionMode, selectedBookIds)
}
