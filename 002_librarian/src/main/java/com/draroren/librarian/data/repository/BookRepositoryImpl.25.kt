package com.draroren.librarian.data.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.BatchBookResponse
import com.draroren.librarian.data.remote.dto.BatchQuery
import com.draroren.librarian.data.remote.dto.BatchRequest
import com.draroren.librarian.data.remote.dto.SyncProgressItem
import com.draroren.librarian.data.remote.dto.SyncRequest
import com.draroren.librarian.data.remote.dto.SyncResponse
import com.draroren.librarian.data.remote.dto.TagCountDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import java.util.Locale
import kotlin.time.Instant

/**
 * Opt-in is required because kotlin.time.Instant is marked experimental.
 */
@OptIn(kotlin.time.ExperimentalTime::class)
class BookRepositoryImpl(
    private val database: BookDatabase,
    private val bookApi: BookApi
) : BookRepository {

    private companion object {
    }

    /**
     * getOrThrow turns a failed call into a thrown exception, whereas the progress methods hand
     * failures back in a Result.
     */
    override suspend fun getAllTags(): List<TagCountDto> =
        bookApi.getAllTags().getOrThrow()

    override suspend fun getPopularTags(limit: Int): List<String> =
        bookApi.getPopularTags(limit).getOrThrow()

    /**
     * Trims each tag, drops blank ones and removes case-insensitive duplicates, keeping the first
     * spelling: [" Sci-Fi ", "sci-fi", ""] gives ["Sci-Fi"]. Locale.ROOT keeps lowercasing the
     * same on every device locale.
     */
    private fun normalizedTags(tags: List<String>): List<String> {
        return tags
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .toList()
    }

    // === Reading Progress API operations ===

    override suspend fun updateReadingProgress(
        bookId: Int,
        positionMs: Long,
        progress: Int,
        currentChapter: Int?,
        currentChapterName: String?,
        title: String?,
        author: String?,
        apiId: Int?
    ): Result<Unit> = bookApi.updateReadingProgress(
        bookId, positionMs, progress, currentChapter, currentChapterName,
        title, author, apiId
    ).onFailure { e ->
        Napier.e("Failed to update reading progress: ${e.message}", tag = "BookRepo")
    }

    /**
     * The envelope carries the current time as an ISO-8601 UTC string from Instant.toString().
     * Failures are returned in the Result without being logged here.
     */
    override suspend fun syncReadingProgress(
        requests: List<SyncProgressItem>
    ): Result<SyncResponse> {
        // Wrap the progress items into the envelope expected by the sync endpoint
        val request = SyncRequest(
            Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis()).toString(),
            requests
        )
        return bookApi.syncProgress(request)
    }

    override suspend fun fetchBatchMetadata(
        bookIds: List<Int>,
        queries: List<BatchQuery>
    ): Result<List<BatchBookResponse>> {
        val request = BatchRequest(bookIds, queries)
        return bookApi.batchBooks(request)
    }

    // === Dirty Progress Tracking ===

    override suspend fun getDirtyProgressBooks(limit: Int): List<Book> =
        database.getDirtyProgressBooks(limit)

    override suspend fun markProgressClean(bookId: Int) =
        database.markProgressClean(bookId)
}
