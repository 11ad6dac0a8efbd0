package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.local.LibraryScanner
import com.draroren.librarian.domain.local.ScannedBookFolder
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.filesystem.LibraryPaths
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BookRepositoryImpl(
    private val database: BookDatabase,
    private val fileOperations: PlatformFileOperations,
    private val repositoryScope: CoroutineScope,
) : BookRepository {

    companion object

    /**
     * Scan the library folder for new book directories that aren't already in
     * the database. Creates stub [Book] records so they appear in the library,
     * then tries to refresh their metadata.
     *
     * @return the ids of the imported books.
     */
    private suspend fun importNewFolders(libraryRoot: String): List<Int> {
        // Fetch all known content paths once and use a Set for lookups.
        val knownPaths = database.getLocalBooks()
            .mapNotNull { it.contentPath?.trim() }
            .toSet()

        // Read once so every book imported in this scan shares the same dateAdded and
        // dateModified.
        val now = PlatformTime.currentTimeMillis()
        val importedIds = mutableListOf<Int>()

        for (folder: ScannedBookFolder in LibraryScanner(fileOperations).scan(libraryRoot)) {
            val relativePath = folder.relativePath
            if (relativePath.isBlank()) continue
            // Folders already recorded are skipped so existing records are not overwritten with
            // stub data.
            if (relativePath in knownPaths) continue

            // The id is derived from the relative path, so rescanning the same folder yields the
            // same id.
            val bookId = LibraryPaths.bookId(relativePath)
            Napier.i("Found new book directory: '$relativePath'", tag = "BookRepository")

            val book = Book(
                id = bookId,
                title = folder.title,
                author = folder.author,
                series = folder.series,
                seriesNum = folder.seriesNumber?.toString(),
                contentPath = relativePath,
                isLocallyAvailable = true,
                dateAdded = now,
                dateModified = now,
            )
            // The stub is stored before metadata extraction, so the book stays listed, and its id
            // is still returned, even if extraction fails.
            database.upsert(book)
            importedIds.add(bookId)

            // Try to extract full metadata for the new book.
            runCatching { refreshMetadata(bookId, relativePath) }.onFailure { e ->
                Napier.w("Failed to extract metadata for new book $bookId", e, tag = "BookRepository")
            }
        }

        return importedIds
    }

    /**
     * Mark a book's local metadata as changed but not yet exported.
     */
    private fun markMetadataDirty(id: Int) {
        // Runs in the background, so this returns before the flag is written.
        repositoryScope.launch {
            database.markExportDirty(id)
        }
    }

    private suspend fun normalizeContentPath(rawIn: String): String? {
        // Blank input and http(s) URLs have no library-relative path and return null.
        if (rawIn.isBlank() || rawIn.startsWith("http://") || rawIn.startsWith("https://")) return null
        val libraryRoot = fileOperations.getLibraryRoot()
        return LibraryPaths.relativePath(libraryRoot, rawIn)
    }
}
