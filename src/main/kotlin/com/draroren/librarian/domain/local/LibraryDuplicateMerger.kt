/*
 * Collapses duplicate local book rows in two passes. First it groups local books by their content
 * path relative to the library root and keeps the highest-scoring row of each group. It folds the
 * other rows' state into that row and stores the relative path where it differs. Then it regroups
 * the surviving rows by metadata key and merges rows that share an audio file identity, writing a
 * marker file into each merged duplicate's folder. The count returned totals the rows merged away
 * in both passes.
 */
package com.draroren.librarian.domain.local

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.filesystem.LibraryPaths
import io.github.aakira.napier.Napier

/**
 * Merges duplicate library rows into one canonical row.
 */
class LibraryDuplicateMerger(
    private val database: BookDatabase,
    private val fileOperations: PlatformFileOperations,
) {
    /**
     * A group whose fold fails is left unmerged and adds nothing to the count.
     */
    suspend fun merge(libraryRoot: String?): Int {
        var merged = 0
        val canonicalBooks = mutableListOf<Book>()

        val pathGroups = database.getLocalBooks()
            .filter { !it.contentPath.isNullOrBlank() }
            .groupBy { LibraryPaths.relativePath(libraryRoot, it.contentPath.orEmpty()) }
            .filterKeys { it.isNotEmpty() }
        for ((relativePath, books) in pathGroups) {
            val survivor = books.maxBy { score(it, relativePath) }
            val duplicates = books.filterNot { it.id == survivor.id }
            // A lone row is still written back when its stored path differs from the relative key.
            val needsPathUpdate = relativePath != survivor.contentPath
            if (duplicates.isEmpty() && !needsPathUpdate) {
                canonicalBooks += survivor
                continue
            }

            val mergedBook = foldInto(survivor, duplicates, relativePath.takeIf { needsPathUpdate })
            if (mergedBook != null) {
                merged += duplicates.size
                canonicalBooks += mergedBook
            } else {
                // On failure every row of the group stays canonical, so the second pass still sees
                // them.
                canonicalBooks += books
            }
        }

        val clones = canonicalBooks
            .groupBy { BookIdentityRules.metaKey(it) }
            .filterKeys { !it.startsWith("id:") }
            .values
        for (group in clones) {
            merged += mergeIdenticalFiles(group)
        }

        if (merged > 0) Napier.i("Merged $merged duplicate book rows", tag = TAG)
        return merged
    }

    private suspend fun mergeIdenticalFiles(group: List<Book>): Int {
        var merged = 0
        val sameAudio = group
            .filter { BookIdentityRules.audioFileIdentity(it) != null }
            .groupBy { BookIdentityRules.audioFileIdentity(it) }
            .values
            .filter { it.size > 1 }
        for (books in sameAudio) {
            val survivor = books.maxBy(BookIdentityRules::scoreForCanonicalSelection)
            val duplicates = books.filterNot { it.id == survivor.id }
            if (foldInto(survivor, duplicates, newContentPath = null) != null) {
                merged += duplicates.size
                // Markers are written only after the database merge has succeeded.
                duplicates.forEach { writeDuplicateMarker(it, survivor) }
            }
        }
        return merged
    }

    private suspend fun foldInto(
        survivor: Book,
        duplicates: List<Book>,
        newContentPath: String?,
    ): Book? = try {
        val merged = duplicates.fold(survivor) { acc, dup -> BookStateMerge.merge(acc, dup) }
        database.mergeBooksInto(merged, duplicates.map { it.id }, newContentPath)
        // The copy carries the new relative path, so the second pass groups on the same path that
        // the database now holds.
        merged.copy(contentPath = newContentPath ?: merged.contentPath)
    } catch (t: Throwable) {
        Napier.w("Failed to merge ${duplicates.map { it.id }} into ${survivor.id}", t, TAG)
        null
    }

    private suspend fun writeDuplicateMarker(duplicate: Book, survivor: Book) {
        val path = duplicate.contentPath?.takeIf { it.isNotBlank() && it != survivor.contentPath }
            ?: return
        val survivorPath = survivor.contentPath.orEmpty()
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
        try {
            fileOperations.writeFile(
                path,
                "librarian-duplicate-of.json",
                """{"duplicateOfPath":"$survivorPath"}""".encodeToByteArray(),
            )
        } catch (t: Throwable) {
            Napier.w("Failed to mark duplicate folder '$path'", t, TAG)
        }
    }

    private fun score(book: Book, relativePath: String): Int =
        BookIdentityRules.scoreForCanonicalSelection(book) +
            if (book.id == LibraryPaths.bookId(relativePath)) 1_000 else 0

    private companion object {
        const val TAG = "LibraryDuplicateMerger"
    }
}
