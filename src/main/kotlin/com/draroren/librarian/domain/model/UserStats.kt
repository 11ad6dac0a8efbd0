/*
 * Holds one user's listening, download and reading-progress figures as an immutable value that
 * kotlinx.serialization can encode and decode.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * averageRating is the only field that may be null; every other count, time and list must always
 * be given.
 */
@Serializable
data class UserStats(
    val userId: String,
    val totalListeningTime: Long,
    val booksDownloaded: Int,
    val booksStarted: Int,
    val booksFinished: Int,
    val averageRating: Float?,
    val favoriteGenres: List<String>,
    val currentStreak: Int,
    val longestStreak: Int,
    val todayListeningTime: Long,
    val thisMonthListeningTime: Long,
    val chaptersCompleted: Int
)
