package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.util.PlatformTime

import io.github.aakira.napier.Napier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * remoteRepository is optional; when it is null, bookmark deletions stay local.
 */
class BookRepositoryImpl(
    private val database: BookDatabase,
    private val metadataService: MetadataService,
    private val remoteRepository: com.draroren.librarian.data.repository.BookRepository? = null,
) : BookRepository {
    companion object {
    }

    override suspend fun removeBookmark(bookId: Int, bookmarkId: String): Result<Unit> = withContext(Dispatchers.Default) {
        // A missing book returns a failure without logging; only thrown exceptions reach the
        // logged catch.
        return@withContext try {
            val book = database.getBookById(bookId)
                ?: return@withContext Result.failure(IllegalStateException("Book $bookId not found"))

            // Delete from remote server without waiting for it
            remoteRepository?.let { remote ->
                launch {
                    // Catching here keeps a remote failure from cancelling the enclosing scope and
                    // failing the local removal.
                    try {
                        remote.deleteBookmark(bookmarkId)
                    } catch (e: Exception) {
                        Napier.w("Failed to delete bookmark from remote server", e, tag = "BookRepository")
                    }
                }
            }

            // Remove from the book file's metadata; failures are only logged
            book.contentPath?.let { path ->
                val metadataResult = metadataService.removeBookmark(path, bookmarkId)
                metadataResult.exceptionOrNull()?.let { error ->
                    Napier.w("Failed to remove bookmark from metadata: ${error.message}", tag = "BookRepository")
                }
            }

            // Update local database
            val updatedBookmarks = book.bookmarks.filterNot { it.id == bookmarkId }
            // updatedAt is refreshed even when no bookmark had this id and the list is unchanged.
            val updatedBook = book.copy(bookmarks = updatedBookmarks, updatedAt = PlatformTime.currentTimeMillis())
            database.upsert(updatedBook)
            markMetadataDirty(updatedBook.id)
            Result.success(Unit)
        } catch (exception: Exception) {
            Napier.e("Failed to remove bookmark $bookmarkId from book $bookId", exception, tag = "BookRepository")
            Result.failure(exception)
        }
    }

    override suspend fun updateBookmark(
        bookId: Int,
        bookmarkId: String,
        title: String,
        note: String?,
    ): Result<Unit> = withContext(Dispatchers.Default) {
        return@withContext try {
            val book = database.getBookById(bookId)
                ?: return@withContext Result.failure(IllegalStateException("Book $bookId not found"))
            book.contentPath?.let { path ->
                val metadataResult = metadataService.updateBookmark(path, bookmarkId, title, note)
                // Unlike removeBookmark, a metadata failure aborts the update before the database
                // is changed, so the database is not updated when the file could not be.
                metadataResult.exceptionOrNull()?.let {
                    return@withContext Result.failure(it)
                }
            }
            // An id that matches no bookmark leaves the list unchanged, but the book is still
            // saved with a new updatedAt.
            val updatedBookmarks = book.bookmarks.map { info ->
                if (info.id == bookmarkId) {
                    info.copy(title = title, note = note)
                } else {
                    info
                }
            }
            val updatedBook = book.copy(bookmarks = updatedBookmarks, updatedAt = PlatformTime.currentTimeMillis())
            database.upsert(updatedBook)
            markMetadataDirty(bookId)
            Result.success(Unit)
        } catch (exception: Exception) {
            Napier.e("Failed to update bookmark $bookmarkId for book $bookId", exception, tag = "BookRepository")
            Result.failure(exception)
        }
    }
}
