package com.draroren.librarian.domain.local

import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.util.BookIdGenerator

class LocalLibraryCombiner internal constructor(
    internal val fileOps: PlatformFileOperations,
    private val metadataService: MetadataService,
    private val bookRepository: BookRepository,
) {
    companion object

    suspend fun unsplit(book: Book): Result<Unit> = runCatching {
        val sourceDir = book.splitFromDir
            ?: error("Book '${book.title}' was not created by split")
        val contentPath = book.contentPath
            ?: error("Split book has no contentPath")
        val thisGroupFiles = book.audioFiles.map { it.name }.toSet()
        val journal = RollbackJournal()

        try {
            // Phase 1 — claim-set update.
            // Read the current marker bytes before any mutation so byte-exact
            // restoration is possible during rollback.
            val existingClaimedBytes = fileOps.readFile(sourceDir, ".split-files.json")
            val existingClaimed = SplitFileMarker.parse(existingClaimedBytes?.decodeToString())
            // Only this group's file names are released, so claims held by other split books stay
            // in the marker.
            val remaining = existingClaimed - thisGroupFiles
            if (remaining.isNotEmpty()) {
                fileOps.writeFile(sourceDir, ".split-files.json", SplitFileMarker.serialize(remaining).encodeToByteArray())
            } else {
                // When no claims remain the marker is removed rather than written empty.
                fileOps.deletePath("$sourceDir/.split-files.json").getOrThrow()
            }
            // Restore the original marker file (or its absence) on rollback.
            journal.register {
                if (existingClaimedBytes != null) {
                    fileOps.writeFile(sourceDir, ".split-files.json", existingClaimedBytes)
                } else {
                    fileOps.deletePath("$sourceDir/.split-files.json")
                }
            }

            // Phase 2 — delete split book row and content.
            bookRepository.deleteBook(book.id, deleteFiles = false).getOrThrow()
            journal.register {
                bookRepository.scanAndImportBook(book.id, contentPath, null)
                Unit
            }
            // Content is deleted only after the re-import undo is registered, so a failed delete
            // leaves files for that undo to rescan.
            fileOps.deletePath(contentPath).getOrThrow()

            // Phase 3 — recook source metadata and refresh the source book row if it exists.
            val sourceBookId = BookIdGenerator.generateId(sourceDir)
            val sourceMetadata = metadataService.getOrGenerateMetadata(sourceBookId, sourceDir)
            val existingSourceBook = bookRepository.getBookByPath(sourceMetadata.contentPath)
            // The source may never have been imported; only an existing row is refreshed.
            if (existingSourceBook != null) {
                bookRepository.refreshMetadata(existingSourceBook.id, sourceDir).getOrThrow()
            }

            // Success clears the undo steps, so nothing is reverted.
            journal.clear()
        } catch (t: Throwable) {
            // Undo registered steps with the original failure, then rethrow it so runCatching
            // returns it as the failure.
            journal.rollback(t)
            throw t
        }
    }
}
