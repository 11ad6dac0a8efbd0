/*
 * Forces a metadata rebuild for one book. It reads the stored book and asks metadataService to
 * regenerate with forceRegenerate set. It converts the result against the library root, keeps a
 * preserved downloadedAt, upserts the book and marks it dirty. A metadata failure or a thrown
 * exception comes back as Result.failure.
 */
package com.draroren.librarian.domain.repository

import com.draroren.librarian.domain.metadata.BookConverters
import com.draroren.librarian.domain.metadata.DownloadedAtMerge
import com.draroren.librarian.domain.model.Book

import io.github.aakira.napier.Napier

/**
 * Refreshes metadata for a book by forcing regeneration.
 *
 * @param bookId The ID of the book to refresh
 * @param contentPath The content path of the book
 */
internal suspend fun BookRepositoryImpl.refreshMetadataResult(
    bookId: Int,
    contentPath: String,
): Result<Book> {
    return try {
        Napier.i("Refreshing metadata for book $bookId at $contentPath", tag = "BookRepository")

        val existingBook = database.getBookById(bookId)
        val metadataResult =
            metadataService.getOrGenerateMetadata(
                bookId = bookId,
                contentPath = contentPath,
                serverBook = existingBook,
                forceRegenerate = true, // Force regeneration
            )

        // A metadata failure returns early, before anything is written to the database.
        metadataResult.exceptionOrNull()?.let { error ->
            return Result.failure(error)
        }

        val metadata = metadataResult.getOrThrow()
        val converted = BookConverters.fromLibrarianMetadata(metadata, existingBook, fileOperations.getLibraryRoot())
        // If mergePreserved returns null, the freshly converted downloadedAt stays.
        val mergedDownloadedAt =
            DownloadedAtMerge.mergePreserved(converted.downloadedAt, existingBook?.downloadedAt)
                ?: converted.downloadedAt
        val book =
            converted.copy(
                downloadedAt = mergedDownloadedAt,
            )
        database.upsert(book)
        // Runs after the upsert, so the dirty mark only follows a stored book.
        markMetadataDirty(book.id)
        Napier.i("Successfully refreshed metadata for book $bookId", tag = "BookRepository")
        Result.success(book)
    } catch (error: Exception) {
        Napier.e("Failed to refresh metadata for book $bookId", error, tag = "BookRepository")
        Result.failure(error)
    }
}
