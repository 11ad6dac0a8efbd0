package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.local.BookIdentityRules
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookRepositoryImpl(
    private val database: BookDatabase
) : BookRepository {

    // ========== Listening Time Statistics ==========

    override suspend fun getTodayListeningTime(): Result<Long> = withContext(Dispatchers.Default) {
        // Database failures come back as Result.failure after logging rather than being thrown to
        // the caller.
        try {
            Result.success(database.getTodayListeningTime())
        } catch (e: Exception) {
            Napier.e("Failed to get today listening time", e, "BookRepository")
            Result.failure(e)
        }
    }

    override suspend fun getRecentListeningSessions(limit: Int): Result<List<ListeningSession>> = withContext(Dispatchers.Default) {
        try {
            Result.success(database.getRecentListeningSessions(limit))
        } catch (e: Exception) {
            Napier.e("Failed to get recent listening sessions", e, "BookRepository")
            Result.failure(e)
        }
    }

    // Picks the candidate with the highest canonical-selection score; null when both are missing.
    private fun selectCanonicalBook(existingById: Book?, existingByPath: Book?): Book? {
        val candidates = listOfNotNull(existingById, existingByPath)
        if (candidates.isEmpty()) return null

        // maxBy keeps the first of equal scores, so existingById wins a tie with existingByPath.
        return candidates.maxBy { BookIdentityRules.scoreForCanonicalSelection(it) }
    }

    // Prefers values from the incoming record, falling back to the base record when they are null or empty.
    private fun mergeBooks(base: Book, incoming: Book): Book {
        // A zero or negative incoming position never overwrites saved progress. For example,
        // incoming 0 and base 125000 keep 125000.
        val mergedPosition = when {
            incoming.positionMs > 0L -> incoming.positionMs
            else -> base.positionMs
        }
        val mergedDuration = if (incoming.durationMs > 0L) incoming.durationMs else base.durationMs
        // Finished state comes only from incoming, with no fallback, so incoming false clears a
        // finished base.
        val mergedFinished = incoming.isFinished
        // An explicit status change in incoming wins. When both statuses match, the status is
        // recomputed from the merged finished flag and position. For example, base and incoming
        // Reading with incoming finished give Finished.
        val mergedStatus = when {
            incoming.status != base.status -> incoming.status
            mergedFinished -> BookStatus.Finished
            mergedPosition > 0L -> BookStatus.Reading
            else -> BookStatus.NotStarted
        }

        // The id always comes from incoming. Other fields fall back to base only when the incoming
        // value is null or empty. isDownloaded is ORed, so a download flag is never lost. isRead
        // follows incoming only. lastSyncedAt is stamped with the merge time.
        return base.copy(
            id = incoming.id,
            title = incoming.title.takeIf { it.isNotEmpty() } ?: base.title,
            author = incoming.author ?: base.author,
            authorId = incoming.authorId ?: base.authorId,
            narrator = incoming.narrator ?: base.narrator,
            series = incoming.series ?: base.series,
            seriesId = incoming.seriesId ?: base.seriesId,
            seriesNumber = incoming.seriesNumber ?: base.seriesNumber,
            genres = incoming.genres.takeIf { it.isNotEmpty() } ?: base.genres,
            description = incoming.description ?: base.description,
            duration = incoming.duration ?: base.duration,
            rating = incoming.rating ?: base.rating,
            publishedYear = incoming.publishedYear ?: base.publishedYear,
            coverUrl = incoming.coverUrl.takeIf { it.isNotEmpty() } ?: base.coverUrl,
            downloadUrl = incoming.downloadUrl.takeIf { it.isNotEmpty() } ?: base.downloadUrl,
            fileSize = incoming.fileSize ?: base.fileSize,
            dateAdded = incoming.dateAdded.takeIf { it.isNotEmpty() } ?: base.dateAdded,
            isDownloaded = incoming.isDownloaded || base.isDownloaded,
            contentPath = incoming.contentPath ?: base.contentPath,
            localCoverPath = incoming.localCoverPath ?: base.localCoverPath,
            positionMs = mergedPosition,
            durationMs = mergedDuration,
            isFinished = mergedFinished,
            currentChapterIndex = incoming.currentChapterIndex ?: base.currentChapterIndex,
            chapters = incoming.chapters.takeIf { it.isNotEmpty() } ?: base.chapters,
            chaptersExtractedAt = incoming.chaptersExtractedAt ?: base.chaptersExtractedAt,
            bookmarks = incoming.bookmarks.takeIf { it.isNotEmpty() } ?: base.bookmarks,
            listeningHistory = incoming.listeningHistory.takeIf { it.isNotEmpty() } ?: base.listeningHistory,
            lastPlayedAt = incoming.lastPlayedAt ?: base.lastPlayedAt,
            audioFiles = incoming.audioFiles.takeIf { it.isNotEmpty() } ?: base.audioFiles,
            status = mergedStatus,
            lastSyncedAt = PlatformTime.currentTimeMillis(),
            lastScannedAt = incoming.lastScannedAt ?: base.lastScannedAt,
            downloadedAt = incoming.downloadedAt ?: base.downloadedAt,
            isRead = incoming.isRead,
            apiId = incoming.apiId ?: base.apiId,
            backendId = incoming.backendId ?: base.backendId,
            sourceRemoteId = incoming.sourceRemoteId ?: base.sourceRemoteId
        )
    }

    companion object
}
