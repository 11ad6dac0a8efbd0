/*
 * Holds everything the goals screen renders as one snapshot: the reading and listening goal lists,
 * loading and offline flags, a separate error string for each action (load, create, edit, delete,
 * breakdown, history), dialog state, and reference lists for goal creation. Every field has a
 * default, so GoalsUiState() is the empty starting state.
 */
package com.draroren.librarian.ui.screens.goals

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.GenreDto
import com.draroren.librarian.data.remote.dto.ListeningGoalBreakdownResponse
import com.draroren.librarian.data.remote.dto.ListeningGoalDto
import com.draroren.librarian.data.remote.dto.PlaylistDto
import com.draroren.librarian.data.remote.dto.ReadingGoalDto
import com.draroren.librarian.domain.model.Book

/**
 * Compose may treat instances as unchanging, so any update must produce a new instance through
 * copy rather than mutate one.
 */
@Immutable
data class GoalsUiState(
    val bookGoals: List<ReadingGoalDto> = emptyList(),
    val listeningGoals: List<ListeningGoalDto> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val isOffline: Boolean = false,
    val createError: String? = null,
    val showCreateDialog: Boolean = false,
    val genres: List<GenreDto> = emptyList(),
    val playlists: List<PlaylistDto> = emptyList(),
    val editingGoal: ListeningGoalDto? = null,
    val editError: String? = null,
    val breakdown: ListeningGoalBreakdownResponse? = null,
    val breakdownLoading: Boolean = false,
    val breakdownError: String? = null,
    val deleteError: String? = null,
    val localBooks: List<Book> = emptyList(),
    val goalHistory: List<ListeningGoalDto> = emptyList(),
    val historyLoading: Boolean = false,
    val historyError: String? = null,
)
