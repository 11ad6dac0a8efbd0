package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.FinishedBookKeys
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class BookRepositoryImpl(
    private val database: BookDatabase,
    private val fileOperations: PlatformFileOperations,
    private val _syncProgress: MutableStateFlow<SyncProgress>,
) : BookRepository {
    companion object

    /**
     * Callers get a read-only view, so only this class can update the progress.
     */
    override fun observeSyncProgress(): Flow<SyncProgress> = _syncProgress.asStateFlow()

    override suspend fun getAllBooks(): Result<List<Book>> = withContext(Dispatchers.Default) {
        try {
            startWritersIfNeeded()
            maybeStartCoverMigration()
            val allBooks = database.getAllBooks()
            val result = dedupeForView(allBooks)
            Result.success(result)
        } catch (e: Exception) {
            Napier.e("Failed to get all books", e, tag = "BookRepository")
            Result.failure(e)
        }
    }

    override fun observeFinishedBookKeys(): Flow<FinishedBookKeys> = database.observeFinishedBookKeys()

    override fun observeBooks(): Flow<List<Book>> {
        // These start when observeBooks is called, not when the returned flow is collected.
        startWritersIfNeeded()
        maybeStartCoverMigration()

        return database.observeBooks()
            .map { books ->
                dedupeForView(books)
            }
            .flowOn(Dispatchers.Default)
    }

    override fun observeLibraryBooks(
        filter: String,
        sort: String,
        sortDirection: String,
        searchQuery: String,
        limit: Int,
        offset: Int,
    ): Flow<LibraryPage> {
        startWritersIfNeeded()
        maybeStartCoverMigration()

        // hasMore is judged on the raw row count, not the deduped list, because dedupeForView can
        // drop rows and make a full page look short.
        return database.observeLibraryBooks(filter, sort, sortDirection, searchQuery, limit, offset)
            .map { books ->
                val deduped = dedupeForView(books)
                // A full page means more rows may follow
                LibraryPage(books = deduped, hasMore = books.size >= limit)
            }
            .flowOn(Dispatchers.Default)
    }

    override suspend fun getBook(bookId: Int): Result<Book?> = withContext(Dispatchers.Default) {
        try {
            val book = database.getBookById(bookId)
            val contentPath = book?.contentPath
            // A missing book comes back as success(null), not as a failure.
            if (book == null || contentPath == null) return@withContext Result.success(book)

            // When the stored path normalizes to a different value, the corrected path is written
            // back and returned, and the existence check below is skipped for that call. A null
            // result keeps the stored path.
            val normalized = normalizeContentPath(contentPath)
            if (normalized != null && normalized != book.contentPath) {
                Napier.i(
                    "Self-healing book path in DB: ${book.contentPath} -> $normalized",
                    tag = "BookRepository"
                )
                val updatedBook = book.copy(contentPath = normalized)
                database.upsert(updatedBook)
                return@withContext Result.success(updatedBook)
            }

            // An exists() call that throws is treated the same as a missing file.
            val exists = runCatching { fileOperations.exists(contentPath) }.getOrDefault(false)
            if (!exists) {
                // The record is kept and returned as cached even when its file can't be found
                Napier.w(
                    "Book $bookId has missing contentPath $contentPath; returning cached book without deleting",
                    tag = "BookRepository"
                )
            }

            Result.success(book)
        } catch (e: CancellationException) {
            // MUST rethrow — swallowing CancellationException breaks structured concurrency
            throw e
        } catch (e: Exception) {
            Napier.e("Failed to get book $bookId", e, tag = "BookRepository")
            Result.failure(e)
        }
    }
}
