package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.audio.Chapter
import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookmarkInfo
import com.draroren.librarian.domain.model.ChapterInfo
import com.draroren.librarian.domain.model.HistoryEventInfo
import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.domain.model.PlaybackProgress
import com.draroren.librarian.util.PlatformTime

/**
 * Converters between domain models and .librarian file models.
 */
object MetadataConverters {

    /**
     * Create initial metadata for a newly scanned book.
     */
    fun createInitialMetadata(
        book: Book,
        contentPath: String,
        audioFiles: List<AudioFileInfo>,
        totalDurationMs: Long,
        fileSize: Long
    ): LibrarianMetadata {
        // One timestamp is shared, so createdAt, lastUpdatedAt, lastScannedAt and downloadedAt all
        // start equal.
        val now = PlatformTime.currentTimeMillis()
        // A null author or narrator gives an empty list, not a list holding null.
        return LibrarianMetadata(
            bookId = book.id,
            version = 1,
            title = book.title,
            author = listOfNotNull(book.author),
            narrator = listOfNotNull(book.narrator),
            series = if (book.series != null && book.seriesNumber != null) {
                // Both series and seriesNumber must be set; otherwise series is null rather
                // than an empty map.
                mapOf(book.series to book.seriesNumber)
            } else null,
            seriesId = book.seriesId,
            seriesNumber = book.seriesNumber,
            genres = book.genres,
            description = book.description,
            rating = book.rating,
            publishedYear = book.publishedYear,
            coverUrl = book.coverUrl,
            localCoverPath = book.localCoverPath,
            apiId = book.apiId,
            contentPath = contentPath,
            fileSize = fileSize,
            audioFiles = audioFiles,
            totalDurationMs = totalDurationMs,
            chapters = emptyList(), // Will be filled when chapters are loaded
            chaptersExtractedAt = 0,
            progress = null,
            bookmarks = emptyList(),
            listeningHistory = emptyList(),
            createdAt = now,
            lastUpdatedAt = now,
            lastScannedAt = now,
            downloadedAt = now
        )
    }

    /**
     * Update metadata with chapter information.
     */
    fun updateWithChapters(
        metadata: LibrarianMetadata,
        chapters: List<ChapterInfo>
    ): LibrarianMetadata {
        // The clock is read twice, so chaptersExtractedAt and lastUpdatedAt can differ by a millisecond.
        return metadata.copy(
            chapters = chapters,
            chaptersExtractedAt = PlatformTime.currentTimeMillis(),
            lastUpdatedAt = PlatformTime.currentTimeMillis()
        )
    }

    /**
     * Update metadata with local cover path.
     */
    fun updateWithCoverPath(
        metadata: LibrarianMetadata,
        localCoverPath: String
    ): LibrarianMetadata {
        return metadata.copy(
            localCoverPath = localCoverPath,
            lastUpdatedAt = PlatformTime.currentTimeMillis()
        )
    }

    /**
     * Update metadata with playback progress.
     */
    fun updateWithProgress(
        metadata: LibrarianMetadata,
        positionMs: Long,
        currentChapterIndex: Int?,
        isFinished: Boolean,
        playbackSpeed: Float
    ): LibrarianMetadata {
        // The whole progress object is replaced, and totalMs is always taken from
        // totalDurationMs, not from the caller.
        return metadata.copy(
            progress = PlaybackProgress(
                positionMs = positionMs,
                totalMs = metadata.totalDurationMs,
                currentChapterIndex = currentChapterIndex,
                lastUpdatedAt = PlatformTime.currentTimeMillis(),
                isFinished = isFinished,
                playbackSpeed = playbackSpeed
            ),
            lastUpdatedAt = PlatformTime.currentTimeMillis()
        )
    }

    /**
     * Add a bookmark to metadata.
     */
    fun addBookmark(
        metadata: LibrarianMetadata,
        bookmark: BookmarkInfo
    ): LibrarianMetadata {
        // The bookmark is appended as given; a repeated id is not checked, so it would appear
        // twice.
        return metadata.copy(
            bookmarks = metadata.bookmarks + bookmark,
            lastUpdatedAt = PlatformTime.currentTimeMillis()
        )
    }

    /**
     * Remove a bookmark from metadata.
     */
    fun removeBookmark(
        metadata: LibrarianMetadata,
        bookmarkId: String
    ): LibrarianMetadata {
        // Every bookmark with this id is dropped; an unknown id leaves the list as it was but
        // still bumps lastUpdatedAt.
        return metadata.copy(
            bookmarks = metadata.bookmarks.filter { it.id != bookmarkId },
            lastUpdatedAt = PlatformTime.currentTimeMillis()
        )
    }

    /**
     * Add a history event to metadata.
     */
    fun addHistoryEvent(
        metadata: LibrarianMetadata,
        event: HistoryEventInfo
    ): LibrarianMetadata {
        // Events are kept in insertion order, and nothing here limits how many build up.
        return metadata.copy(
            listeningHistory = metadata.listeningHistory + event,
            lastUpdatedAt = PlatformTime.currentTimeMillis()
        )
    }

    /**
     * Update last scanned timestamp.
     */
    fun updateLastScanned(metadata: LibrarianMetadata): LibrarianMetadata {
        return metadata.copy(
            lastScannedAt = PlatformTime.currentTimeMillis(),
            lastUpdatedAt = PlatformTime.currentTimeMillis()
        )
    }

    /**
     * Convert domain Chapter to ChapterInfo for storage.
     */
    fun toChapterInfo(chapter: Chapter, fileIndex: Int?): ChapterInfo {
        return ChapterInfo(
            index = chapter.index,
            title = chapter.title,
            startTimeMs = chapter.startTimeMs,
            durationMs = chapter.durationMs,
            fileIndex = fileIndex
        )
    }

    /**
     * Convert ChapterInfo back to domain Chapter model.
     */
    fun fromChapterInfo(chapterInfo: ChapterInfo): Chapter {
        // fileIndex has no place in Chapter, so converting to Chapter and back loses it.
        return Chapter(
            index = chapterInfo.index,
            title = chapterInfo.title,
            startTimeMs = chapterInfo.startTimeMs,
            durationMs = chapterInfo.durationMs
        )
    }

    /**
     * Generate an ID from the current time and a random number.
     */
    fun generateUuid(): String {
        // The range is inclusive and the number is not zero-padded, so the suffix has one to four
        // digits, such as "-7" or "-9999".
        return "${PlatformTime.currentTimeMillis()}-${(0..9999).random()}"
    }
}
