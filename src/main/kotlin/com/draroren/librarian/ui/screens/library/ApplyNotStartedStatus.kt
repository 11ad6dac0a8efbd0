/*
 * Wraps a bulk status change as a suspend callable: invoking it passes the selected books, the
 * view model, the selection-mode state and the selected ids to applyBulkStatus with
 * BookStatus.NotStarted.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus

internal class ApplyNotStartedStatus(
    private val selectedBooks: State<List<Book>>,
    private val libraryViewModel: LibraryViewModel,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedBookIds: MutableState<Set<Int>>,
) {
    /** Applies the "not started" status to the selected books. */
    suspend operator fun invoke() {
        // Because invoke is suspend, callers must run it from a coroutine or another suspend
        // function.
        applyBulkStatus(selectedBooks, libraryViewModel, isSelectionMode, selectedBookIds, BookStatus.NotStarted)
    }
}
