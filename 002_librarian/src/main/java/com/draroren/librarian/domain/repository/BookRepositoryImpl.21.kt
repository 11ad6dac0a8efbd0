package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.metadata.BookConverters
import com.draroren.librarian.domain.metadata.LibrarianJsonMerge
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.domain.model.ListeningSession
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Repository backed by the book database, which also mirrors match choices into each book's
 * librarian.json; progressJson decodes that file.
 */
class BookRepositoryImpl(
    private val database: BookDatabase,
    private val fileOperations: PlatformFileOperations,
    private val progressJson: Json
) : BookRepository {

    /**
     * Save selected match to librarian.json.
     * Preserves existing unknown fields via LibrarianJsonMerge.
     *
     * @param book The local book with updated fields
     * @param resolvedBook The API-resolved data (if available) - used for title, author, series, cover and genres
     */
    private suspend fun persistMatchToJson(book: Book, resolvedBook: Book? = null) {
        val contentPath = book.contentPath
        // Books without a content path have no folder for librarian.json, so nothing is written.
        if (contentPath == null) {
            return
        }

        try {
            val existingJsonString = fileOperations.readLibrarianJson(contentPath)

            // Start with existing metadata or convert current book
            val baseMetadata = existingJsonString?.let {
                // An unreadable or malformed file decodes to null, and the metadata is then
                // rebuilt from the book.
                runCatching {
                    progressJson.decodeFromString<LibrarianMetadata>(it)
                }.getOrNull()
            } ?: BookConverters.toLibrarianMetadata(book)

            // Overlay API-resolved data on top of it to get the latest match info
            // Only update fields if we actually have resolved data to avoid clearing good data with empty strings
            val matchMetadata = if (resolvedBook != null) {
                baseMetadata.copy(
                    title = resolvedBook.title.takeIf { it.isNotEmpty() },
                    author = resolvedBook.author?.takeIf { it.isNotEmpty() },
                    series = resolvedBook.series?.takeIf { it.isNotEmpty() },
                    seriesNumber = resolvedBook.seriesNumber?.takeIf { it.isNotEmpty() },
                    coverUrl = resolvedBook.coverUrl.takeIf { it.isNotEmpty() },
                    genres = resolvedBook.genres.takeIf { it.isNotEmpty() } ?: emptyList(),
                    apiId = book.apiId,
                    matchDismissed = book.isMatchDismissed,
                    // Also save the timestamp
                    lastUpdatedAt = book.lastUpdatedAt
                )
            } else {
                // Without resolved data, only the match id, the dismissal flag and the timestamp
                // change.
                baseMetadata.copy(
                    apiId = book.apiId,
                    matchDismissed = book.isMatchDismissed,
                    // Save the timestamp even if we don't overlay API data
                    lastUpdatedAt = book.lastUpdatedAt
                )
            }

            // The raw existing string is passed so that the merge can keep fields that
            // LibrarianMetadata does not model, even when decoding failed above.
            val mergedJson = LibrarianJsonMerge.merge(existingJsonString, matchMetadata)
            fileOperations.writeLibrarianJson(contentPath, mergedJson)
            Napier.i("Persisted match apiId=${book.apiId} to librarian.json for book ${book.id}", tag = "BookRepository")
        } catch (e: Exception) {
            // The caller gets no signal here; the database stays the record even if the file write
            // fails.
            Napier.w("Failed to persist match to librarian.json for book ${book.id}: ${e.message}", tag = "BookRepository")
            // Don't throw - failures are only logged
        }
    }

    /**
     * Database failures are logged and returned as Result.failure instead of being thrown.
     */
    override suspend fun updateApiIds(bookId: Int, apiId: Int?, authorId: Int?, seriesId: Int?): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            database.updateApiIds(bookId, apiId, authorId, seriesId)
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to update API IDs for book $bookId", e, tag = "BookRepository")
            Result.failure(e)
        }
    }

    override suspend fun linkLocalFiles(libraryPath: String): Result<Unit> {
        // Delegate to syncAllBooks which handles file discovery
        return syncAllBooks()
    }

    override suspend fun saveListeningSession(session: ListeningSession): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            database.insertListeningSession(session)
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to save listening session", e, tag = "BookRepository")
            Result.failure(e)
        }
    }

    companion object

}
