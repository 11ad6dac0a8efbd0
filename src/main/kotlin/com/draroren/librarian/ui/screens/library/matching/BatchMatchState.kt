/*
 * Immutable batch-matching progress: the unmatched books, the current index, the total, and
 * matched and skipped counts, with defaults describing an empty batch.
 */
package com.draroren.librarian.ui.screens.library.matching

import androidx.compose.runtime.Immutable

import com.draroren.librarian.domain.model.Book

@Immutable
data class BatchMatchState(
    val unmatchedBooks: List<Book> = emptyList(),
    val currentIndex: Int = 0,
    val totalCount: Int = 0,
    val matchedCount: Int = 0,
    val skippedCount: Int = 0,
    val isComplete: Boolean = false
)
