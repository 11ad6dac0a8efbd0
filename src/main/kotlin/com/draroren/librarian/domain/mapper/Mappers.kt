@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.draroren.librarian.domain.mapper

import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.DiscoveryShelfDto
import com.draroren.librarian.domain.model.Author
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DiscoveryShelf
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.domain.model.Recommendation
import com.draroren.librarian.domain.model.SearchResult
import kotlin.time.Instant

/**
 * Mappers to convert between DTOs and domain Models.
 * 
 * Extension functions provide convenient conversions.
 */

// Book DTO -> Domain Model
fun BookDto.toDomainModel(): Book {
    // Get series info from first series entry
    val firstSeries = this.firstSeries
    
    // Only the first series entry is kept. Missing text fields become "" and missing lists become
    // empty lists, so callers need no null checks for them.
    return Book(
        id = id,
        title = title,
        author = authorsList?.joinToString(", "),
        authorId = authorId,
        narrator = narrator?.joinToString(", "),
        series = firstSeries?.name,
        seriesId = this.seriesId,
        seriesNumber = firstSeries?.seriesNumber,
        genres = genresList ?: emptyList(),
        description = description,
        duration = duration?.let { parseDurationToSeconds(it) },
        rating = rating,
        publishedYear = year,
        coverUrl = coverUrl ?: "",
        fileSize = totalSize?.toLong(),
        dateAdded = createdAt?.substringBefore('T') ?: "",
        // userData
        isQueued = userData?.status?.isQueued ?: false,
        isWishlisted = userData?.status?.isWishlisted ?: false,
        userTags = userData?.tags ?: directUserTags ?: directTags ?: emptyList(),
        allTags = ((userData?.tags ?: emptyList()) + (directUserTags ?: emptyList()) + (directTags ?: emptyList())).distinct().sorted(),
        isRead = userData?.isRead ?: false,
        markedReadAt = userData?.markedReadAt?.let { parseIsoEpochMs(it) },
        finishedAt = userData?.finishedAt?.let { parseIsoEpochMs(it) },
        recommendations = userData?.recommendations?.map { rec ->
            Recommendation(rec.id, rec.senderName, rec.message, rec.sentAt)
        } ?: emptyList(),
        // progress
        positionMs = userData?.progress?.positionMs ?: 0L,
        isFinished = userData?.progress?.isCompleted ?: false,
        // identifiers
        apiId = this.id,
        source = source,
    )
}

// Author DTO -> Domain Model
fun AuthorDto.toDomainModel(): Author {
    return Author(
        id = id,
        name = name,
        biography = biography,
        bookCount = bookCount ?: 0,
        imageUrl = imageUrl,
        isFavorite = isFavorite,
        sampleBookTitles = sampleBookTitles ?: emptyList(),
    )
}

// Shelf DTO -> Domain Model
fun DiscoveryShelfDto.toDomainModel(): DiscoveryShelf {
    return DiscoveryShelf(
        shelfKey = shelfKey,
        title = title,
        sortOrder = sortOrder,
        books = books.map { it.toDomainModel() },
        hasMore = hasMore,
    )
}

// Extension to convert Book to SearchResult
fun Book.toSearchResult(
    relevanceScore: Float? = null,
    downloadStatus: DownloadStatus = DownloadStatus.QUEUED,
    matchedFields: List<String> = emptyList(),
): SearchResult {
    return SearchResult(
        book = this,
        relevanceScore = relevanceScore,
        downloadStatus = downloadStatus,
        matchedFields = matchedFields,
    )
}

// Helper to format duration seconds to human-readable format
fun formatDuration(durationSeconds: Int?): String {
    // Whole minutes are truncated, not rounded: 3725 s gives "1h 2m", and 0–59 s gives "< 1m".
    if (durationSeconds == null) return "Unknown"
    
    val hours = durationSeconds / 3600
    val minutes = (durationSeconds % 3600) / 60
    
    return when {
        hours > 0 -> "${hours}h ${minutes}m"
        minutes > 0 -> "${minutes}m"
        else -> "< 1m"
    }
}

// Helper to format file size
fun formatFileSize(fileSizeBytes: Long?): String? {
    // Uses 1024-based units and truncates. GB keeps one decimal, so 1610612736 bytes gives "1.5
    // GB". MB and KB are whole numbers, so 1.9 MB shows as "1 MB".
    if (fileSizeBytes == null) return null
    
    val kb = fileSizeBytes / 1024.0
    val mb = kb / 1024.0
    val gb = mb / 1024.0
    
    return when {
        gb >= 1 -> "${(gb * 10).toInt() / 10.0} GB"
        mb >= 1 -> "${mb.toInt()} MB"
        kb >= 1 -> "${kb.toInt()} KB"
        else -> "$fileSizeBytes B"
    }
}

// Extension properties
val Book.formattedDuration: String
    get() = formatDuration(duration)

/** Parse duration string like "15:42:17" to seconds. */
private fun parseDurationToSeconds(durationStr: String): Int? {
    return try {
        // Parts that are not numbers are dropped before the count. This changes which unit the
        // remaining parts are read as.
        val parts = durationStr.split(':').mapNotNull { it.toIntOrNull() }
        when (parts.size) {
            1 -> parts[0]  // seconds only
            2 -> parts[0] * 60 + parts[1]  // minutes:seconds
            // "15:42:17" gives 15*3600 + 42*60 + 17 = 56537 seconds.
            3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]  // hours:minutes:seconds
            else -> null
        }
    } catch (e: Exception) {
        null
    }
}

/** ISO-8601 ("2026-07-10T12:34:56Z") -> epoch millis, or null if absent/unparseable. */
fun parseIsoEpochMs(value: String?): Long? {
    // Blank text counts as absent. A parse failure gives null instead of throwing.
    val text = value?.takeIf { it.isNotBlank() } ?: return null
    return runCatching { Instant.parse(text).toEpochMilliseconds() }.getOrNull()
}
