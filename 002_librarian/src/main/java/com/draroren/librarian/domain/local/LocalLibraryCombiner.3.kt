package com.draroren.librarian.domain.local

import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.util.BookIdGenerator

class LocalLibraryCombiner(
    private val fileOps: PlatformFileOperations,
    private val bookRepository: BookRepository,
) {

    companion object {
        private const val COMBINED_INTO_FILENAME = "librarian-combined-into.json"
    }

    /**
     * Restores the source books of a combined book and removes the combined one.
     * Completed steps are undone in reverse order if any step fails.
     */
    suspend fun uncombine(book: Book): Result<Unit> = runCatching {
        val sourceDirs = book.combinedFromDirs
            ?: throw IllegalStateException("Book '${book.title}' was not created by combine")
        val combinedDir = book.contentPath
            ?: throw IllegalStateException("Combined book has no contentPath")

        val journal = RollbackJournal()
        try {
            for (sourceDir in sourceDirs) {
                // Order matters: marker → import → delete combined Book.
                fileOps.deletePath("$sourceDir/$COMBINED_INTO_FILENAME").getOrThrow()
                // Registered only after the marker delete succeeds, so rollback never undoes a
                // step that did not complete.
                journal.register { uncombineRollbackForSource(combinedDir, this, sourceDir) }

                val sourceId = BookIdGenerator.generateId(sourceDir)
                val imported = bookRepository.scanAndImportBook(sourceId, sourceDir, coverPath = null).getOrThrow()
                journal.register { bookRepository.deleteBook(imported.id, deleteFiles = false) }
            }

            // Files are kept so the rollback registered next can re-import from combinedDir.
            bookRepository.deleteBook(book.id, deleteFiles = false).getOrThrow()
            journal.register { bookRepository.scanAndImportBook(book.id, combinedDir, coverPath = null) }

            // Removed last, so every earlier rollback, including re-importing the combined book,
            // still finds its files.
            fileOps.deletePath(combinedDir).getOrThrow()
            journal.clear()
        } catch (t: Throwable) {
            journal.rollback(t)
            // Rethrown so runCatching reports the original failure after rollback.
            throw t
        }
    }
}
