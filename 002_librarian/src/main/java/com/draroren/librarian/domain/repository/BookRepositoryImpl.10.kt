package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.model.Book
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookRepositoryImpl(
    private val database: BookDatabase,
    private val metadataService: MetadataService
) : BookRepository {

    companion object

    /**
     * Stores the server book as given, with no merge against the stored row; errors come back as a
     * failed Result, not thrown.
     */
    override suspend fun updateFromServer(serverBook: Book): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            database.upsert(serverBook)
            Napier.i("Updated book ${serverBook.id} from server", tag = "BookRepository")
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to update book ${serverBook.id} from server", e, "BookRepository")
            Result.failure(e)
        }
    }

    override suspend fun updateBookLocally(updatedBook: Book): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            // Null when the book has no stored row yet.
            val existingBook = database.getBookById(updatedBook.id)
            // Keep the stored row's download time, creation time and non-empty date added;
            // fall back to the edited book's values when there is no stored row.
            val reconciledBook = preserveDownloadedStorageLocation(existingBook, updatedBook).copy(
                dateAdded = existingBook?.dateAdded?.takeIf { it.isNotEmpty() } ?: updatedBook.dateAdded,
                createdAt = existingBook?.createdAt ?: updatedBook.createdAt,
                downloadedAt = existingBook?.downloadedAt ?: updatedBook.downloadedAt
            )
            // Saved before the tag write, so the database keeps the edit even when the file update
            // fails.
            database.upsert(reconciledBook)

            // Sync user-edit fields to the downloaded audio file's embedded tags.
            try {
                // Tags are written only when the book has a content path; otherwise only the
                // database row changes.
                if (!reconciledBook.contentPath.isNullOrBlank()) {
                    // A null series is written to the tags as an empty string.
                    val series = reconciledBook.series ?: ""
                    metadataService.updateBookUserFields(
                        audioPath = reconciledBook.contentPath,
                        title = reconciledBook.title,
                        author = reconciledBook.author,
                        narrator = reconciledBook.narrator,
                        series = series,
                        seriesNumber = reconciledBook.seriesNumber,
                        subject = reconciledBook.description,
                        coverPath = reconciledBook.localCoverPath
                    )
                }
            } catch (e: Exception) {
                Napier.e("Failed to update book ${updatedBook.id} locally", e, "BookRepository")
                // The row saved above stays written: a failed tag write returns failure but does
                // not undo the database change.
                return@withContext Result.failure(e)
            }

            Napier.i("Updated book ${updatedBook.id} locally", tag = "BookRepository")
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to update book ${updatedBook.id} locally", e, "BookRepository")
            Result.failure(e)
        }
    }
}
