package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.util.ViewModel
import com.draroren.librarian.util.filesystem.PathNormalization
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LibraryViewModel(
    private val bookRepository: BookRepository
) : ViewModel() {

    suspend fun deleteBookByPath(path: String): Result<Unit> {
        return withContext(Dispatchers.Default) {
            bookRepository.deleteBookByPath(path)
        }
    }

    private suspend fun cleanupDuplicateBooks() {
        // An exception stops the cleanup partway, and deletions already made stay.
        try {
            val allBooksResult = bookRepository.getAllBooks()
            // A failed lookup becomes an empty list, so nothing is deleted.
            val allBooks = allBooksResult.getOrElse { emptyList() }

            // Group by content path
            val booksByContentPath = allBooks.groupBy { it.contentPath }
            var duplicatesRemoved = 0

            booksByContentPath.forEach { (contentPath, books) ->
                if (books.size > 1 && contentPath != null) {
                    // Keep the last book in sort order, delete the rest
                    val sortedBooks = books.sortedBy { it.id }
                    // The book with the greatest id survives. With ids 3, 7 and 9, books 3 and 7
                    // are deleted.
                    val booksToRemove = sortedBooks.dropLast(1)

                    booksToRemove.forEach { duplicateBook ->
                        Napier.i("Removing duplicate book: id=${duplicateBook.id}, title=${duplicateBook.title}", tag = "LibraryViewModel")
                        bookRepository.deleteBook(duplicateBook.id, false)
                        duplicatesRemoved++
                    }
                }
            }

            // Also remove books whose path is a parent directory of another book's path.
            // Books without a content path (or with a blank one) are skipped here.
            val normalizedPathPairs = allBooks.mapNotNull { book ->
                val raw = (book.contentPath ?: return@mapNotNull null).trim()
                // Falls back to the trimmed raw path when normalization yields null. Lowercasing
                // makes "/Books/A" and "/books/a" compare equal.
                val normalized = (PathNormalization.normalize(raw) ?: raw).lowercase()
                if (normalized.isEmpty()) null else book to normalized
            }

            val allNormalizedPaths = normalizedPathPairs.map { it.second }.toSet()

            // The trailing "/" keeps "/books/a" from counting as a parent of "/books/ab". A path
            // never starts with itself plus "/", so a book is never its own parent.
            normalizedPathPairs.forEach { (book, normalizedPath) ->
                val isParentDir = allNormalizedPaths.any { otherPath ->
                    otherPath.startsWith("$normalizedPath/")
                }

                if (isParentDir) {
                    Napier.i("Removing parent-dir book: id=${book.id}, title='${book.title}', path='$normalizedPath'", tag = "LibraryViewModel")
                    bookRepository.deleteBook(book.id, false)
                    duplicatesRemoved++
                }
            }

            if (duplicatesRemoved > 0) {
                Napier.i("Cleaned up $duplicatesRemoved duplicate books", tag = "LibraryViewModel")
            }
        } catch (e: Exception) {
            Napier.e("Error cleaning up duplicate books: ${e.message}", e, tag = "LibraryViewModel")
        }
    }

    companion object

    private data class LibraryQuery(
        val filter: String,
        val sort: BookSort,
        val sortDirection: SortDirection,
        val searchQuery: String,
        val limit: Int
    )
}
