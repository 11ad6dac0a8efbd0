/*
 * Suspend wrapper that passes the snackbar host, the selected books, the view model and both
 * selection states to resyncSelectedBooks unchanged and in the same order.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.draroren.librarian.domain.model.Book

internal suspend fun resyncSelection(
    snackbarHostState: SnackbarHostState,
    selectedBooks: State<List<Book>>,
    libraryViewModel: LibraryViewModel,
    isSelectionMode: MutableState<Boolean>,
    selectedBookIds: MutableState<Set<Int>>,
) = resyncSelectedBooks(snackbarHostState, selectedBooks, libraryViewModel, isSelectionMode, selectedBookIds)
