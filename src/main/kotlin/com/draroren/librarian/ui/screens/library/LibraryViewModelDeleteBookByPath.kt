/*
 * Deletes a path through fileOperations and, only when that deletion succeeds, removes every book
 * record whose contentPath is that path or lies beneath it, then returns the file-deletion result.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book
import io.github.aakira.napier.Napier

internal suspend fun LibraryViewModel.deleteBookByPath(path: String): Result<Unit> {
    return try {
        Napier.i("Deleting book at path=$path", tag = "LibraryViewModel")
        val fileResult = fileOperations.deletePath(path)
        if (fileResult.isSuccess) {
            // If listing books fails, no records are removed and that failure is
            // returned.
            val books: List<Book> = bookRepository.getAllBooks().getOrElse { return Result.failure(it) }
            // Drop records whose content lived at or under the deleted path
            books.filter { book ->
                val contentPath = book.contentPath
                // The trailing slash stops sibling names from matching: deleting "/books/a"
                // removes records at "/books/a" and "/books/a/ch1.mp3", but not "/books/ab".
                contentPath != null && (contentPath == path || contentPath.startsWith("$path/"))
            }.forEach {
                Napier.i(
                    "Removing orphaned book record id=${it.id} after path deletion: $path",
                    tag = "LibraryViewModel",
                )
                bookRepository.deleteBook(it.id, false)
            }
        }
        // A failed file deletion is returned as is, with no records touched; any exception thrown
        // along the way becomes a failure in the catch below.
        fileResult
    } catch (e: Exception) {
        Napier.e("Error deleting book at path $path: ${e.message}", tag = "LibraryViewModel", throwable = e)
        Result.failure(e)
    }
}
