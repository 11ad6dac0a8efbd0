package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.metadata.StatsJsonSerializer
import com.draroren.librarian.domain.model.BookStats
import com.draroren.librarian.domain.model.BookmarkInfo
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookRepositoryImpl(
    private val database: BookDatabase,
    private val metadataService: MetadataService,
    private val fileOperations: PlatformFileOperations,
) : BookRepository {

    companion object {

        // Schema version stamped into every stats.json written here.
        private const val STATS_VERSION = 1
    }

    private suspend fun writeBookStats(
        contentPath: String,
        bookId: Int,
        durationMs: Long,
        positionMs: Long,
        isFinished: Boolean,
        finishedAtEpochMs: Long?,
        updatedAtEpochMs: Long,
    ) {
        // Read back the sidecar's existing stats so we can preserve
        // startedAtEpochMs (first-ever position save) and recognize a
        // not-finished→finished transition to bump completionCount. A
        // missing or malformed file simply falls through to the fresh
        // defaults below.
        val existingStats: BookStats? = fileOperations.readStatsJson(contentPath)?.let { json ->
            runCatching { StatsJsonSerializer.decodeStats(json) }.getOrNull()
        }
        // An earlier start time always wins. Otherwise one is stamped only once the position is
        // past zero, so saves at 0 leave it null until playback moves.
        val startedAtEpochMs = existingStats?.startedAtEpochMs
            ?: if (positionMs > 0) updatedAtEpochMs else null
        val wasFinished = existingStats?.isFinished ?: false
        val priorCompletionCount = existingStats?.completionCount ?: 0
        // The count rises only on a not-finished to finished transition, so saving an already
        // finished book again does not change it. For example, a prior count of 2 with wasFinished
        // false and isFinished true gives 3.
        val completionCount = if (!wasFinished && isFinished) {
            priorCompletionCount + 1
        } else {
            priorCompletionCount
        }
        // A write that passes finishedAtEpochMs = null keeps a previously
        // stamped finish date instead of clearing it.
        val resolvedFinishedAtEpochMs = finishedAtEpochMs ?: existingStats?.finishedAtEpochMs
        val stats = BookStats(
            version = STATS_VERSION,
            bookId = bookId,
            startedAtEpochMs = startedAtEpochMs,
            lastUpdatedAtEpochMs = updatedAtEpochMs,
            finishedAtEpochMs = resolvedFinishedAtEpochMs,
            lastPositionMs = positionMs,
            lastDurationMs = durationMs,
            isFinished = isFinished,
            completionCount = completionCount,
        )
        fileOperations.writeStatsJson(contentPath, StatsJsonSerializer.encodeStats(stats))
    }

    override suspend fun addBookmark(
        bookId: Int,
        positionMs: Long,
        title: String,
        note: String?,
        chapterIndex: Int?,
        chapterTitle: String?,
    ): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            val book = database.getBookById(bookId)
                ?: return@withContext Result.failure(IllegalStateException("Book $bookId not found"))
            val now = PlatformTime.currentTimeMillis()
            // The id and createdAtEpochMs come from the same timestamp.
            val bookmark = BookmarkInfo(
                id = BookmarkInfo.newId(now),
                positionMs = positionMs,
                title = title,
                note = note,
                createdAtEpochMs = now,
                chapterIndex = chapterIndex,
                chapterTitle = chapterTitle,
            )
            // The sidecar is written before the database. If it fails, the method returns early
            // and the database row is left unchanged. Books without a contentPath are only updated
            // in the database.
            book.contentPath?.let { contentPath ->
                metadataService.addBookmark(contentPath, bookmark)
                    .onFailure { return@withContext Result.failure(it) }
            }
            // The new bookmark is appended, so the list keeps its insertion order.
            database.upsert(book.copy(bookmarks = book.bookmarks + bookmark, updatedAtEpochMs = now))
            markMetadataDirty(bookId)
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to add bookmark for book $bookId", e, "BookRepository")
            Result.failure(e)
        }
    }

}
