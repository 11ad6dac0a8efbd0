/*
 * Converts book data between three shapes: the stored LibrarianMetadata record, the domain Book,
 * and the lighter CachedBookEntry. fromLibrarianMetadata builds a Book mainly from metadata, but
 * fills empty lists and missing fields from an optional server Book and keeps whichever copy's
 * progress is newer. toLibrarianMetadata rebuilds the record from a Book and reads the clock for
 * some missing timestamps. The two cache conversions copy fields directly; a Book rebuilt from a
 * cache entry has empty chapters, bookmarks, history and audio files, and no chapter index. The
 * object keeps no state, so calls can happen in any order.
 */
package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.CachedBookEntry
import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.domain.model.PlaybackProgress
import com.draroren.librarian.domain.model.bookmarkCount
import com.draroren.librarian.domain.model.progressPercentage
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.filesystem.LibraryPaths
import com.draroren.librarian.util.filesystem.PathNormalization

/**
 * Converts between [LibrarianMetadata] and [Book], and between [Book] and [CachedBookEntry].
 *
 * Progress is stored inside `LibrarianMetadata.progress`.
 */
object BookConverters {

    /**
     * Convert [LibrarianMetadata] (plus optional [serverBook] for field fallback) to [Book].
     */
    fun fromLibrarianMetadata(metadata: LibrarianMetadata, serverBook: Book? = null, libraryRoot: String? = null): Book {
        // Null here means the metadata record has no saved progress, so the server copy or the
        // defaults below decide the Book's progress.
        val progressFromMetadata = metadata.progress
        // Progress recorded on the server copy, if any meaningful progress exists there
        val progressFromServer = serverBook?.let { book ->
            if (book.positionMs <= 0L && !book.isFinished) {
                // A server book at position 0 that is not finished gives no progress, so it can
                // never replace progress stored in the metadata.
                null
            } else {
                // This is built the same way as the record in toLibrarianMetadata, so both sides
                // of the comparison below use the same timestamp fallback from lastPlayedAt to
                // lastUpdatedAt.
                PlaybackProgress(
                    positionMs = book.positionMs,
                    totalMs = book.durationMs,
                    currentChapterIndex = book.currentChapterIndex,
                    lastUpdatedAt = book.lastPlayedAt ?: book.lastUpdatedAt,
                    isFinished = book.isFinished,
                    playbackSpeed = book.playbackSpeed,
                )
            }
        }
        // When both sides are null the result is null, and the Book gets position 0, not finished,
        // and NotStarted status.
        val progress = when {
            progressFromMetadata == null -> progressFromServer
            progressFromServer == null -> progressFromMetadata
            // The newer record wins, and a tie goes to the server. For example, server at 2000 and
            // metadata at 1500 gives the server copy; both at 1500 also gives the server copy;
            // metadata at 2500 keeps the metadata copy.
            progressFromServer.lastUpdatedAt >= progressFromMetadata.lastUpdatedAt -> progressFromServer
            else -> progressFromMetadata
        }
        // The content path is normalized first because the cover path below is resolved against
        // the normalized content path, not the raw one.
        val normalizedContentPath = normalizeContentPath(metadata.contentPath, libraryRoot)
        val normalizedLocalCoverPath = normalizeLocalCoverPath(metadata.localCoverPath, normalizedContentPath)
        // An empty list in the metadata counts as missing, so the server list is used. An empty
        // metadata list therefore never clears a non-empty server list. The lines below apply the
        // same rule to listening history, notes and characters.
        val metadataBookmarks = metadata.bookmarks.takeIf { it.isNotEmpty() } ?: serverBook?.bookmarks ?: emptyList()
        val metadataListeningHistory = metadata.listeningHistory.takeIf { it.isNotEmpty() } ?: serverBook?.listeningHistory ?: emptyList()
        val metadataNotes = metadata.notes.takeIf { it.isNotEmpty() } ?: serverBook?.notes ?: emptyList()
        val metadataCharacters = metadata.characters.takeIf { it.isNotEmpty() } ?: serverBook?.characters ?: emptyList()
        // Duration is whole seconds truncated from milliseconds, so 90500 ms becomes 90. Only the
        // first series map entry is read, and a blank name or number counts as absent. The number
        // falls back to the separate seriesNumber field. Unlike most fields, coverUrl prefers the
        // server value over the metadata value. isDownloaded is always true, and playbackSpeed
        // falls back to the server copy when the chosen progress has none.
        return Book(
            id = metadata.bookId,
            title = metadata.title,
            author = metadata.author.joinToString(", "),
            authorId = metadata.authorId,
            narrator = metadata.narrator.joinToString(", "),
            series = metadata.series?.keys?.firstOrNull()?.takeIf { it.isNotBlank() },
            seriesId = metadata.seriesId,
            seriesNumber = metadata.series?.values?.firstOrNull()?.takeIf { it.isNotBlank() }
                ?: metadata.seriesNumber?.takeIf { it.isNotBlank() },
            genres = metadata.genres,
            description = metadata.description,
            duration = (metadata.totalDurationMs / 1000).toInt(),
            rating = metadata.rating,
            publishedYear = metadata.publishedYear,
            coverUrl = serverBook?.coverUrl ?: metadata.coverUrl ?: "",
            downloadUrl = serverBook?.downloadUrl ?: "",
            fileSize = metadata.fileSize,
            dateAdded = serverBook?.dateAdded ?: "",
            isDownloaded = true,
            contentPath = normalizedContentPath,
            localCoverPath = normalizedLocalCoverPath ?: serverBook?.localCoverPath,
            // Progress fields
            positionMs = progress?.positionMs ?: 0L,
            durationMs = metadata.totalDurationMs,
            isFinished = progress?.isFinished ?: false,
            currentChapterIndex = progress?.currentChapterIndex,
            playbackSpeed = progress?.playbackSpeed ?: serverBook?.playbackSpeed,
            // Storage fields
            equalizerSettings = serverBook?.equalizerSettings,
            voiceBoost = serverBook?.voiceBoost,
            pitchSemitones = serverBook?.pitchSemitones,
            chapters = metadata.chapters.takeIf { it.isNotEmpty() } ?: serverBook?.chapters ?: emptyList(),
            chaptersExtractedAt = metadata.chaptersExtractedAt,
            bookmarks = metadataBookmarks,
            notes = metadataNotes,
            characters = metadataCharacters,
            listeningHistory = metadataListeningHistory,
            lastPlayedAt = progress?.lastUpdatedAt,
            audioFiles = metadata.audioFiles.takeIf { it.isNotEmpty() } ?: serverBook?.audioFiles ?: emptyList(),
            // Computed status
            status = when {
                // Finished takes precedence over position. A finished book at position 0 is
                // Finished, and an unfinished book at 5000 ms is Reading.
                progress?.isFinished == true -> BookStatus.Finished
                (progress?.positionMs ?: 0L) > 0L -> BookStatus.Reading
                else -> BookStatus.NotStarted
            },
            // Timestamps
            createdAt = metadata.createdAt,
            lastUpdatedAt = metadata.lastUpdatedAt,
            lastScannedAt = metadata.lastScannedAt,
            downloadedAt = metadata.downloadedAt,
            userTags = serverBook?.userTags ?: emptyList(),
            // Source tracking
            apiId = metadata.apiId,
            isMatchDismissed = metadata.isMatchDismissed,
            backendId = metadata.backendId ?: serverBook?.backendId,
            sourceRemoteId = metadata.sourceRemoteId ?: serverBook?.sourceRemoteId,
            combinedFromDirs = metadata.combinedFromDirs,
            splitFromDir = metadata.splitFromDir,
        )
    }

    /**
     * Convert [Book] back to [LibrarianMetadata].
     */
    fun toLibrarianMetadata(book: Book): LibrarianMetadata {
        // Null if no meaningful progress has been recorded
        val progress = if (book.positionMs <= 0L && !book.isFinished) {
            // Progress is dropped only when the position is not positive and the book is not
            // finished, so a finished flag alone still gets saved.
            null
        } else {
            // The record's timestamp falls back to the book's lastUpdatedAt when it has never been
            // played. fromLibrarianMetadata compares this timestamp against the server copy.
            PlaybackProgress(
                positionMs = book.positionMs,
                totalMs = book.durationMs,
                currentChapterIndex = book.currentChapterIndex,
                lastUpdatedAt = book.lastPlayedAt ?: book.lastUpdatedAt,
                isFinished = book.isFinished,
                playbackSpeed = book.playbackSpeed,
            )
        }
        // The joined author string becomes a single-element list, so "A, B" becomes ["A, B"]
        // rather than two entries. Series is written as a map whenever a name exists, with an
        // empty number when none is set, and seriesNumber is always kept on its own. A null downloadedAt,
        // chaptersExtractedAt or lastScannedAt is stamped with the current time on each
        // conversion.
        return LibrarianMetadata(
            bookId = book.id,
            version = 1,
            // Identity
            title = book.title,
            author = book.author?.let { listOf(it) } ?: emptyList(),
            authorId = book.authorId,
            narrator = book.narrator?.let { listOf(it) } ?: emptyList(),
            series = book.series?.let { mapOf(it to (book.seriesNumber ?: "")) },
            seriesId = book.seriesId,
            seriesNumber = book.seriesNumber,
            genres = book.genres,
            description = book.description,
            rating = book.rating,
            publishedYear = book.publishedYear,
            // Cover
            coverUrl = book.coverUrl.takeIf { it.isNotBlank() },
            localCoverPath = book.localCoverPath,
            // Files
            contentPath = book.contentPath ?: "",
            downloadedAt = book.downloadedAt ?: PlatformTime.currentTimeMillis(),
            fileSize = book.fileSize,
            audioFiles = book.audioFiles,
            totalDurationMs = book.durationMs,
            // Chapters
            chapters = book.chapters,
            chaptersExtractedAt = book.chaptersExtractedAt ?: PlatformTime.currentTimeMillis(),
            // Progress
            progress = progress,
            // User data (bookmarks, notes, characters, history)
            bookmarks = book.bookmarks,
            notes = book.notes,
            characters = book.characters,
            listeningHistory = book.listeningHistory,
            // Timestamps
            createdAt = book.createdAt,
            lastUpdatedAt = book.lastUpdatedAt,
            lastScannedAt = book.lastScannedAt ?: PlatformTime.currentTimeMillis(),
            // Source tracking
            apiId = book.apiId,
            isMatchDismissed = book.isMatchDismissed,
            backendId = book.backendId,
            sourceRemoteId = book.sourceRemoteId,
            // Nested folder info
            combinedFromDirs = book.combinedFromDirs,
            splitFromDir = book.splitFromDir,
        )
    }

    /**
     * Convert a [CachedBookEntry] to a [Book].
     */
    fun fromCachedEntry(entry: CachedBookEntry): Book = Book(
        id = entry.bookId,
        title = entry.title,
        author = entry.author,
        authorId = entry.authorId,
        narrator = entry.narrator,
        series = entry.series,
        seriesId = entry.seriesId,
        seriesNumber = entry.seriesNumber,
        genres = entry.genres,
        description = entry.description,
        duration = (entry.totalDurationMs / 1000).toInt(),
        rating = entry.rating,
        publishedYear = entry.publishedYear,
        coverUrl = entry.coverUrl ?: "",
        downloadUrl = "",
        fileSize = entry.fileSize,
        dateAdded = "",
        isDownloaded = true,
        contentPath = entry.contentPath,
        localCoverPath = entry.localCoverPath,
        // Progress
        positionMs = entry.lastPlayedPositionMs,
        durationMs = entry.totalDurationMs,
        isFinished = entry.isFinished,
        currentChapterIndex = null,
        chapters = emptyList(),
        chaptersExtractedAt = null,
        bookmarks = emptyList(),
        listeningHistory = emptyList(),
        lastPlayedAt = null,
        audioFiles = emptyList(),
        // Computed status
        status = entry.status,
        // Timestamps
        createdAt = entry.lastUpdatedAt,
        lastUpdatedAt = entry.lastUpdatedAt,
        lastScannedAt = null,
        downloadedAt = entry.downloadedAt,
        // Source tracking
        apiId = entry.apiId,
        isMatchDismissed = entry.isMatchDismissed,
    )

    /**
     * Convert [Book] to [CachedBookEntry].
     */
    fun toCachedEntry(book: Book): CachedBookEntry = CachedBookEntry(
        bookId = book.id,
        title = book.title,
        author = book.author,
        authorId = book.authorId,
        narrator = book.narrator,
        series = book.series,
        seriesId = book.seriesId,
        seriesNumber = book.seriesNumber,
        localCoverPath = book.localCoverPath,
        coverUrl = book.coverUrl.takeIf { it.isNotBlank() },
        description = book.description,
        rating = book.rating,
        publishedYear = book.publishedYear,
        genres = book.genres,
        totalDurationMs = book.durationMs,
        progressPercentage = book.progressPercentage,
        lastPlayedPositionMs = book.positionMs,
        isFinished = book.isFinished,
        bookmarkCount = book.bookmarkCount,
        contentPath = book.contentPath ?: "",
        downloadedAt = book.downloadedAt,
        fileSize = book.fileSize,
        lastUpdatedAt = book.lastUpdatedAt,
        status = book.status,
        apiId = book.apiId,
        isMatchDismissed = book.isMatchDismissed,
    )

    /**
     * A null or blank path gives null instead of an empty string, so the Book's contentPath is
     * null for a record written with an empty path.
     */
    private fun normalizeContentPath(raw: String?, libraryRoot: String?): String? {
        // A path below the library root loses the root, as the scanner stores it.
        return raw?.takeIf { it.isNotBlank() }?.let { LibraryPaths.relativePath(libraryRoot, it) }
    }

    /**
     * Turns a stored cover reference into a usable path. Full paths and URIs pass through, while a
     * bare file name is treated as living inside the book's content folder.
     */
    private fun normalizeLocalCoverPath(raw: String?, normalizedContentPath: String?): String? {
        // Returning null here lets fromLibrarianMetadata fall back to the server copy's
        // localCoverPath.
        if (raw.isNullOrBlank()) return null
        // When normalization gives null, the raw string is used unchanged.
        val rawNormalized = PathNormalization.normalize(raw) ?: raw
        // Bare file names are resolved relative to the content folder
        if (normalizedContentPath.isNullOrBlank() ||
            rawNormalized.contains('/') ||
            rawNormalized.startsWith("/") ||
            rawNormalized.startsWith("content://") ||
            rawNormalized.startsWith("file://")
        ) {
            // The value is returned as it is when no content folder is known, or when it already
            // has a path separator or a content or file URI scheme.
            return rawNormalized
        }
        // For example, content path "Author/Book" and cover "cover.jpg" give
        // "Author/Book/cover.jpg".
        return normalizedContentPath + "/" + rawNormalized
    }
}
