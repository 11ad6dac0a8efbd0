package com.draroren.librarian.ui.screens.library.matching

import androidx.compose.runtime.Immutable

import com.draroren.librarian.data.remote.dto.BookMatchCandidate
import com.draroren.librarian.domain.matching.MatchResult
import com.draroren.librarian.domain.model.Book

@Immutable
data class BookMatchUiState(
    val mode: MatchMode = MatchMode.Single,
    val currentBook: Book? = null,
    val matchResults: List<MatchResult> = emptyList(),
    val isSearching: Boolean = false,
    val searchQuery: String = "",
    val error: String? = null,
    val batchState: BatchMatchState = BatchMatchState(),
    val isApplyingMatch: Boolean = false,

    /**
     * Candidate held while a match conflict awaits the user's decision.
     * Null when no conflict is pending.
     */
    val pendingConflictCandidate: BookMatchCandidate? = null
)
