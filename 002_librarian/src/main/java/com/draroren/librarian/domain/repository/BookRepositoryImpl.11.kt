package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookRepositoryImpl(
    private val database: BookDatabase
) : BookRepository {

    companion object {
        private const val TAG = "BookRepository"
    }

    override suspend fun deleteBook(bookId: Int, deleteFiles: Boolean): Result<Unit> =
        withContext(Dispatchers.Default) {
            try {
                // An unknown id counts as already deleted and returns success.
                val book = database.getBookById(bookId) ?: return@withContext Result.success(Unit)

                val primaryPath = book.contentPath
                // This list is read before any row is deleted, so books sharing the same content
                // path are still in it when the siblings are filtered below.
                val allBooks = database.getAllBooks()

                if (deleteFiles && primaryPath != null) {
                    // A failed file deletion is only logged, and the database rows are still
                    // removed.
                    deleteBookFiles(book, primaryPath, allBooks).exceptionOrNull()?.let { error ->
                        Napier.w("Failed to delete files for book $bookId at $primaryPath: ${error.message}", tag = TAG)
                    }
                }
                
                database.delete(bookId)
                
                // Also delete the other books stored under the same content path
                if (primaryPath != null) {
                    val siblings = allBooks.filter { 
                        it.id != bookId && it.contentPath == primaryPath 
                    }
                    siblings.forEach { sameDirectory -> database.delete(sameDirectory.id) }
                }
                
                Result.success(Unit)
            } catch (e: Exception) {
                Napier.e("Failed to delete book $bookId", e, tag = TAG)
                Result.failure(e)
            }
        }
}
