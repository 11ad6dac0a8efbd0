package com.draroren.librarian.ui.screens.profile

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.QueueItemDto
import com.draroren.librarian.domain.auth.User

/**
 * UI state for the Profile screen
 */
@Immutable
data class ProfileUiState(
    val user: User? = null,
    val todayListeningHours: String = "0.0",
    val todayChaptersCompleted: Int = 0,
    val monthListeningHours: String = "0.0",
    val monthBooksFinished: Int = 0,
    val currentStreak: Int = 0,
    val longestStreak: Int = 0,
    val favoriteGenres: List<String> = emptyList(),
    val queue: List<QueueItemDto> = emptyList(),
    val recentActivityGroups: List<DailyActivitySummary> = emptyList(),
    val recentActivity: List<ProfileActivity> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val localTotalListeningMs: Long = 0L,
    val localSessionCount: Int = 0,
    val localBooksInProgress: Int = 0,
    val localBooksDownloaded: Int = 0,
    val totalListeningTime: String = "0h 0m",
    val averageSessionTime: String = "0m",
    val booksDownloaded: Int = 0,
    val booksStarted: Int = 0,
    val booksFinished: Int = 0,
    val completionRate: Float = 0f
)
