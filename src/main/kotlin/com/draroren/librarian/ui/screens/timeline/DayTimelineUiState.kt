package com.draroren.librarian.ui.screens.timeline

import androidx.compose.runtime.Immutable

import com.draroren.librarian.domain.model.ListeningSegment

/** Immutable snapshot rendered by [DayTimelineScreen]. */
@Immutable
data class DayTimelineUiState(
    val dateLabel: String = "",
    val segments: List<ListeningSegment> = emptyList(),
    val selectedSegment: ListeningSegment? = null,
    val totalListeningMs: Long = 0L,
    val bookCount: Int = 0,
    val sessionCount: Int = 0,
    val isLoading: Boolean = false,
    val error: String? = null,
)
