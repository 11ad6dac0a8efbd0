package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * Decoding with kotlinx.serialization requires every property without a default, even nullable
 * ones such as seriesId, description and rating. A missing key fails the whole decode, so new
 * properties need a default if older stored data must still load. With default Json settings,
 * values equal to their defaults are left out when encoding. Data class equality compares every
 * property, including all lists, so any change counts as a difference.
 */
@Serializable
data class LibrarianMetadata(
    // IDENTIFICATION
    val bookId: Int,
    val version: Int = 1,
    
    // CORE BOOK METADATA
    val title: String,
    val author: List<String> = emptyList(),
    val authorId: Int? = null,
    val narrator: List<String> = emptyList(),
    val series: Map<String, String>? = null,
    val seriesId: Int?,
    val seriesNumber: String? = null, // Book's position in series
    val genres: List<String> = emptyList(),
    val description: String?,
    val rating: Float?,
    val publishedYear: Int?,
    val coverUrl: String?,
    val localCoverPath: String?,
    
    // FILE INFORMATION
    val contentPath: String,
    val downloadedAt: Long, // Timestamp when downloaded
    val fileSize: Long?,
    
    // === AUDIO FILES ===
    val audioFiles: List<AudioFileInfo>,
    val totalDurationMs: Long,
    
    // === CHAPTERS ===
    val chapters: List<ChapterInfo>,
    val chaptersExtractedAt: Long, // When chapters were last extracted
    
    // === USER PROGRESS ===
    val progress: PlaybackProgress?, // Current progress
    val bookmarks: List<BookmarkInfo> = emptyList(), // All bookmarks
    val listeningHistory: List<HistoryEventInfo> = emptyList(), // Listening sessions
    
    // === NOTES ===
    val notes: List<NoteInfo> = emptyList(),
    
    // === CHARACTERS ===
    val characters: List<CharacterInfo> = emptyList(),
    
    // === MANAGEMENT ===
    val createdAt: Long, // When this metadata was first created
    val lastUpdatedAt: Long, // When this metadata was last modified
    val lastScannedAt: Long, // When audio files were last scanned
    
    // === MATCHING / BACKEND METADATA ===
    val apiId: Int? = null, // API book ID
    val isMatchDismissed: Boolean = false, // User dismissed match suggestion
    val backendId: String? = null, // Backend identifier
    // Remote ID of the source book
    val sourceRemoteId: String? = null,
    
    // Snapshot of matched metadata
    val matchedTitle: String? = null,
    val matchedAuthor: String? = null,
    val matchedSeriesName: String? = null,
    val matchedSeriesNumber: String? = null,
    val matchedCoverUrl: String? = null,
    val matchedGenres: List<String> = emptyList(),

    // MERGE TRACKING
    val combinedFromDirs: List<String>? = null, // Folder names of sources merged into this entry
    val splitFromDir: String? = null // Folder name this entry was split from
)
