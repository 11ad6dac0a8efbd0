/*
 * Holds the split screen's UI state, which starts as loading with no book, no groups, no error and
 * no split result.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.Immutable
import com.draroren.librarian.domain.model.Book

@Immutable
data class SplitBookState(
    val isLoading: Boolean = true,
    val book: Book? = null,
    val groups: List<SplitGroupUi> = emptyList(),
    val isSubmitting: Boolean = false,
    val error: String? = null,
    val splitBooks: List<Book>? = null,
)
