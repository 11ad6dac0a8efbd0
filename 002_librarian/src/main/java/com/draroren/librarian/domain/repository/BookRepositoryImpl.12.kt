package com.draroren.librarian.domain.repository

import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import io.github.aakira.napier.Napier

class BookRepositoryImpl(
    private val fileOperations: PlatformFileOperations,
) : BookRepository {

    companion object {
        private const val TAG = "BookRepository"
    }

    /**
     * Delete a book's files. The whole folder at [path] is removed when no book in [allBooks] has a
     * content path nested with it and the folder isn't the library root. Otherwise only the book's
     * own audio files (those without a separate source directory) are deleted from the folder,
     * leaving every other file in place.
     * Returns Result.failure on the first filesystem error.
     */
    private suspend fun deleteBookFiles(book: Book, path: String, allBooks: List<Book>): Result<Unit> {
        // Trailing slashes are trimmed on both sides so "/lib/" and "/lib" compare equal. A null
        // root never equals a path, so the whole-folder branch still applies.
        val libraryRoot = fileOperations.getLibraryRoot()?.trimEnd('/')
        val sharedWithOthers = allBooks.any { other ->
            other.contentPath?.let { isNestedPath(it, path) } ?: false
        }
        if (!sharedWithOthers && path.trimEnd('/') != libraryRoot) {
            return fileOperations.deletePath(path)
        }

        val ownFileNames = book.audioFiles
            .filter { it.sourceDir == null }
            .map { it.name }
            .toSet()
        Napier.i(
            "Book ${book.id} folder holds other books; deleting only its ${ownFileNames.size} audio files",
            tag = TAG,
        )
        // The first getOrThrow failure ends the loop and becomes the returned failure. Files
        // already deleted stay deleted. A listFiles exception is also returned as a failure.
        return runCatching {
            fileOperations.listFiles(path)
                .filter { it.name in ownFileNames }
                .forEach { file -> fileOperations.deletePath(file.path).getOrThrow() }
        }
    }
}
