package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Match updates for books in BookDatabase; each successful write is followed by
 * persistMatchToJson.
 */
class BookRepositoryImpl(
    private val database: BookDatabase
) : BookRepository {

    companion object

    /**
     * A null apiId clears the match link, and updatedAt is refreshed on every call.
     */
    override suspend fun updateMatch(
        bookId: Int,
        apiId: Int?,
        isDismissed: Boolean
    ): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            // A missing book returns a failure directly, so nothing is logged for it.
            val book = database.getBookById(bookId)
                ?: return@withContext Result.failure(
                    IllegalStateException("Book $bookId not found")
                )

            val updatedBook = book.copy(
                apiId = apiId,
                isDismissed = isDismissed,
                updatedAt = PlatformTime.currentTimeMillis()
            )

            // The row is written first. If persistMatchToJson then throws, the call reports
            // failure although the database already holds the update.
            database.upsert(updatedBook)
            persistMatchToJson(updatedBook)
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to update match for book $bookId", e, "BookRepository")
            Result.failure(e)
        }
    }

    /**
     * Applying a match always sets isDismissed to false, whatever the earlier state.
     */
    override suspend fun applyMatchWithMetadata(
        bookId: Int,
        apiId: Int,
        resolvedBook: Book
    ): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            val book = database.getBookById(bookId)
                ?: return@withContext Result.failure(
                    IllegalStateException("Book $bookId not found")
                )

            // Merge API metadata into local book, keeping local values where the API has none
            val updatedBook = book.copy(
                title = resolvedBook.title.ifEmpty { book.title },
                author = resolvedBook.author ?: book.author,
                narrator = resolvedBook.narrator ?: book.narrator,
                series = resolvedBook.series ?: book.series,
                seriesId = resolvedBook.seriesId ?: book.seriesId,
                seriesNumber = resolvedBook.seriesNumber ?: book.seriesNumber,
                genres = resolvedBook.genres.ifEmpty { book.genres },
                description = resolvedBook.description ?: book.description,
                publishedYear = resolvedBook.publishedYear ?: book.publishedYear,
                coverUrl = resolvedBook.coverUrl.ifEmpty { book.coverUrl },
                rating = resolvedBook.rating ?: book.rating,
                apiId = apiId,
                isDismissed = false,
                updatedAt = PlatformTime.currentTimeMillis()
            )

            database.upsert(updatedBook)
            // Unlike updateMatch, the resolved API book is passed along with the merged row.
            persistMatchToJson(updatedBook, resolvedBook)
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to apply match with metadata for book $bookId", e, "BookRepository")
            Result.failure(e)
        }
    }

}
