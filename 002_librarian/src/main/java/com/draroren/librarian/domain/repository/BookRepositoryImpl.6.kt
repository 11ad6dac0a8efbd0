package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.metadata.StatsJsonSerializer
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStats
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookRepositoryImpl(
    private val database: BookDatabase,
    private val fileOperations: PlatformFileOperations,
) : BookRepository {

    companion object

    override suspend fun getFinishedBookStats(): List<BookStats> {
        return withContext(Dispatchers.Default) {
            // A database failure is logged and gives an empty list rather than an error, unlike
            // searchBooks, which returns Result.failure.
            val paths = try {
                // Blank paths are dropped so no stats read is attempted with an empty directory.
                database.getDownloadedContentPaths().filter { it.isNotBlank() }
            } catch (e: Exception) {
                Napier.e("Failed to get finished book stats", e, "BookRepository")
                emptyList()
            }
            val out = mutableListOf<BookStats>()
            for (dir in paths) {
                // Read and decode failures are caught per directory, so one missing or malformed
                // stats file drops only that book, not the whole list.
                val raw = runCatching { fileOperations.readStatsJson(dir) }.getOrNull()
                val stats = raw?.let { runCatching { StatsJsonSerializer.decodeStats(it) }.getOrNull() }
                if (stats != null) out += stats
            }
            // Only stats with both a start and a finish timestamp count as finished.
            out.filter { it.startedAtEpochMs != null && it.finishedAtEpochMs != null }
        }
    }

    override suspend fun searchBooks(query: String): Result<List<Book>> {
        return withContext(Dispatchers.Default) {
            try {
                val results = database.searchBooks(query)
                // Apply the shared view dedupe to the search results.
                Result.success(dedupeForView(results))
            } catch (e: Exception) {
                Napier.e("Failed to search books with query: $query", e, "BookRepository")
                Result.failure(e)
            }
        }
    }

    override suspend fun scanAndImportBook(
        bookId: Int,
        contentPath: String,
        serverBook: Book?,
    ): Result<Book> = withContext(Dispatchers.Default) {
        // Import and refresh share this work; here the caller's serverBook is the seed.
        scanAndImportBookWork(bookId, contentPath, serverBook)
    }

    override suspend fun refreshMetadata(bookId: Int, contentPath: String): Result<Book> =
        withContext(Dispatchers.Default) {
            // Re-scan the extracted folder, seeded from the stored row.
            val seed = database.getBook(bookId)
            scanAndImportBookWork(bookId, contentPath, seedBook = seed)
        }

}
