/*
 * Delegates marking the selected books as finished to applyBulkStatus, passing BookStatus.Finished
 * with the selection state; being suspend, it must be called from a coroutine.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus

internal suspend fun markSelectedFinished(
    selectedBooks: State<List<Book>>,
    libraryViewModel: LibraryViewModel,
    isSelectionMode: MutableState<Boolean>,
    selectedBookIds: MutableState<Set<Int>>,
) = applyBulkStatus(selectedBooks, libraryViewModel, isSelectionMode, selectedBookIds, BookStatus.Finished)
