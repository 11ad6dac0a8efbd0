package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * Cached state of a single book: its metadata, playback progress and download details.
 * Optional fields fall back to their defaults when missing from serialized data.
 */
@Serializable
data class CachedBookEntry(
    val bookId: Int,
    // Identity
    val title: String,
    val author: String?,
    val authorId: Int? = null,
    val narrator: String? = null,
    val series: String?,
    val seriesId: Int? = null,
    val seriesNumber: String?,
    val localCoverPath: String?,
    // Metadata
    val coverUrl: String? = null,
    val description: String? = null,
    val rating: Float? = null,
    val publishedYear: Int? = null,
    val genres: List<String> = emptyList(),
    val totalDurationMs: Long,
    // Progress & status
    val progressPercentage: Float,
    val lastPlayedPositionMs: Long,
    val isFinished: Boolean,
    val bookmarkCount: Int,
    val contentPath: String,
    val downloadedAt: Long? = null,
    val fileSize: Long? = null,
    val lastUpdatedAt: Long,
    val status: BookStatus,
    val apiId: Int? = null,
    val isMatchDismissed: Boolean = false,
    val jsonFileModifiedAt: Long = 0L
)
