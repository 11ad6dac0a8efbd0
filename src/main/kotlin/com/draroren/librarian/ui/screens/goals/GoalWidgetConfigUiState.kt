package com.draroren.librarian.ui.screens.goals

import com.draroren.librarian.data.remote.dto.ListeningGoalDto
import com.draroren.librarian.data.remote.dto.ReadingGoalDto

/**
 * Goal lists the widget config screen renders from.
 */
data class GoalWidgetConfigUiState(
    val listeningGoals: List<ListeningGoalDto> = emptyList(),
    val bookGoals: List<ReadingGoalDto> = emptyList(),
    val isLoading: Boolean = true
)
