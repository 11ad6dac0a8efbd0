package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.sync.BadgeNotification

/**
 * Listening stats and newly earned badges for a completed book.
 *
 * @param totalListeningTimeMs Total listening time in milliseconds
 * @param daysToFinish Days taken to finish the book, or null
 * @param currentStreak Current listening streak
 * @param totalBooksFinished Count of finished books
 * @param newlyEarnedBadges Newly earned badges
 */
data class BookCompletionSummary(
    val totalListeningTimeMs: Long,
    val daysToFinish: Int?,
    val currentStreak: Int,
    val totalBooksFinished: Int,
    val newlyEarnedBadges: List<BadgeNotification>,
)
