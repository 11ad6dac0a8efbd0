package com.draroren.librarian.domain.model

import com.draroren.librarian.domain.audio.EqualizerSettings
import com.draroren.librarian.util.PlatformTime
import kotlinx.serialization.Serializable
import kotlin.text.toDoubleOrNull

/**
 * Fields without defaults must appear in every serialized payload. createdAt and lastUpdatedAt
 * default to the clock at construction, so decoding data that lacks them stamps the decode time
 * rather than an earlier one. copy() keeps the existing lastUpdatedAt, so callers must set it
 * themselves when changing a book.
 */
@Serializable
data class Book(
    val id: Int,
    val title: String,
    val author: String? = null,
    val authorId: Int? = null,
    val narrator: String? = null,
    val series: String? = null,
    val seriesId: Int? = null,
    val seriesNumber: String? = null,
    val genres: List<String> = emptyList(),
    val description: String? = null,
    val duration: Int? = null,
    val rating: Float? = null,
    val publishedYear: Int? = null,
    val coverUrl: String = "",
    val downloadUrl: String = "",
    val fileSize: Long? = null,
    val dateAdded: String = "",
    val isDownloaded: Boolean = false,
    val contentPath: String? = null,
    val localCoverPath: String? = null,
    // Local playback state
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isFinished: Boolean = false,
    val currentChapterIndex: Int? = null,
    val playbackSpeed: Float? = null,
    val equalizerSettings: EqualizerSettings? = null,
    val voiceBoost: Int? = null,
    // Pitch shift in semitones
    val pitchSemitones: Float? = null,
    // Chapter information
    val chapters: List<ChapterInfo> = emptyList(),
    val chaptersExtractedAt: Long? = null,

    // Bookmarks and notes
    val bookmarks: List<BookmarkInfo> = emptyList(),
    val notes: List<NoteInfo> = emptyList(),
    
    // Characters
    val characters: List<CharacterInfo> = emptyList(),
    
    // Listening history
    val listeningHistory: List<HistoryEventInfo> = emptyList(),
    val lastPlayedAt: Long? = null,

    
    // Multi-file book information
    val audioFiles: List<AudioFileInfo> = emptyList(),
    
    // Status management
    val status: BookStatus = BookStatus.NotStarted,
    val createdAt: Long = PlatformTime.currentTimeMillis(),
    val lastUpdatedAt: Long = PlatformTime.currentTimeMillis(),
    val lastScannedAt: Long? = null,
    val downloadedAt: Long? = null,
    val lastIntegrityCheckAt: Long? = null,
    
    // Queue and Wishlist management
    val isQueued: Boolean = false,
    val isWishlisted: Boolean = false,
    val queuePosition: Int? = null,
    val recommendations: List<Recommendation> = emptyList(),
    
    // Read status and user review
    val isRead: Boolean = false,
    val markedReadAt: Long? = null,
    val finishedAt: Long? = null,
    val userRating: Float? = null, // User's personal rating
    val userReview: String? = null, // User's personal review/notes
    val userReviewDate: Long? = null, // When the review was written
    val isRecommended: Boolean = false, // User recommends this book
    val recommendationCount: Int = 0, // How many times user has recommended
    val userTags: List<String> = emptyList(), // Personal tags/classification

    
    // API tracking
    val allTags: List<String> = emptyList(),
    val apiId: Int? = null,

    val isMatchDismissed: Boolean = false,
    val source: String? = null, // Origin of the book, e.g. "librivox"
    val backendId: String? = null, // Optional backend identifier
    val sourceRemoteId: String? = null, // Identifier of the book at its source

    // Info for books created by combining multiple source directories
    val combinedFromDirs: List<String>? = null,
    // Info for books that were split from another source directory
    val splitFromDir: String? = null
) {
    // An exact, case-sensitive match: a null source or "LibriVox" gives false. As a getter with no
    // backing field, it is not written during serialization and always reflects the current
    // source.
    val isLibrivox: Boolean get() = source == "librivox"

    companion object {
        /** Every [BookStatus] name, for queries that filter on "all statuses". */
        val ALL_STATUS_NAMES: List<String> = BookStatus.entries.map { it.name }
    }
}

val Book.seriesNumberNumeric: Double?
    get() = seriesNumber?.toDoubleOrNull()

/**
 * A non-positive duration yields 0 instead of dividing by zero.
 */
val Book.progressPercentage: Float
    get() = if (durationMs > 0) (positionMs.toFloat() / durationMs) * 100f else 0f

val Book.bookmarkCount: Int
    get() = bookmarks.size

/**
 * Truncates to whole seconds: 90500 ms gives 90. Falls back to duration when durationMs isn't
 * positive.
 */
val Book.durationSeconds: Int?
    get() = if (durationMs > 0) (durationMs / 1000).toInt() else duration
const val MAX_LISTENING_HISTORY_EVENTS = 1000

/**
 * Picks a random book. With [seriesProgressionOnly], a book in a series qualifies only when it is
 * the first unfinished one of its series in series order; books outside a series always qualify.
 */
fun selectRandomBook(books: List<Book>, seriesProgressionOnly: Boolean): Book? {
    if (!seriesProgressionOnly) return books.randomOrNull()
    val (inSeries, standalone) = books.partition { it.seriesId != null || !it.series.isNullOrBlank() }
    val nextInSeries = inSeries
        .groupBy { it.seriesId?.toString() ?: it.series }
        .values
        .mapNotNull { series ->
            series.sortedBy { it.seriesNumberNumeric ?: Double.MAX_VALUE }.firstOrNull { !it.hasFinishedListening }
        }
    return (standalone + nextInSeries).randomOrNull()
}
