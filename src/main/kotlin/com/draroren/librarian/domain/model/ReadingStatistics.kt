package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * When decoding, every field except longestStreakEndDate must be present or deserialization
 * throws; longestStreakEndDate may be absent and then becomes null.
 */
@Serializable
data class ReadingStatistics(
    val totalListeningTimeMs: Long,            // Total ms spent listening
    val booksDownloaded: Int,                   // Count of downloaded books
    val booksStarted: Int,                     // Books you've started listening to
    val booksFinished: Int,                    // Books finished
    val averageSessionLengthMs: Long,           // Average listening session duration
    val currentStreak: Int,                    // Current streak
    val longestStreak: Int,                    // Your longest streak
    val longestStreakEndDate: String? = null,   // Date when longest streak ended
    val favoriteGenres: List<String>,           // Favorite genres
    val averagePlaybackSpeed: Float             // Average speed you listen at
)
