package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class BookRepositoryImpl(
    private val database: BookDatabase,
    private val fileOperations: PlatformFileOperations
) : BookRepository {
    override suspend fun getCachedCatalogBook(bookId: Int): Book? = withContext(Dispatchers.Default) {
        // Reuses the batch query with a single id; null when that id is not cached.
        database.getCachedCatalogBooks(listOf(bookId)).firstOrNull()
    }

    override suspend fun cacheCatalogBook(book: Book): Unit = withContext(Dispatchers.Default) {
        database.cacheCatalogBook(book)
    }

    /**
     * Records that are not local are emitted as null, so collectors see them the same as a missing
     * book.
     */
    override fun observeBook(bookId: Int): Flow<Book?> = database.observeBook(bookId).map { book ->
        book?.normalizeForView()?.takeIf { it.isLocal }
    }.flowOn(Dispatchers.Default)

    override suspend fun getBookByPath(path: String): Result<Book?> = withContext(Dispatchers.Default) {
        try {
            val book = database.getBookByPath(path)
            // A missing file is only logged; the cached record is still returned
            if (book?.contentPath != null) {
                // A failing existence check counts as missing, so it only adds a warning and never
                // fails the lookup.
                val exists = runCatching { fileOperations.exists(book.contentPath) }.getOrDefault(false)
                if (!exists) {
                    Napier.w("Book ${book.id} has missing contentPath ${book.contentPath}; returning cached book without deleting", tag = "BookRepository")
                }
            }
            Result.success(book)
        } catch (e: Exception) {
            Napier.e("Failed to get book by path $path", e, "BookRepository")
            Result.failure(e)
        }
    }

    override suspend fun getLocalBooks(): Result<List<Book>> = withContext(Dispatchers.Default) {
        try {
            // Both run on every call, before the books are read.
            startWritersIfNeeded()
            maybeStartCoverMigration()

            val rawBooks = database.getLocalBooks()
            val fixedBooks = rawBooks

            // Callers get the deduplicated list, never the raw rows.
            val filteredBooks = dedupeForView(fixedBooks)
            Result.success(filteredBooks)

        } catch (e: Exception) {
            Napier.e("Failed to get downloaded books", e, "BookRepository")
            Result.failure(e)
        }
    }

    companion object
}
