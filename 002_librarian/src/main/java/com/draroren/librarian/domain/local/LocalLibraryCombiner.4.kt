package com.draroren.librarian.domain.local

import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.util.BookIdGenerator
import com.draroren.librarian.util.NaturalAudioOrder
import com.draroren.librarian.util.PlatformTime

class LocalLibraryCombiner(
    private val fileOps: PlatformFileOperations,
    private val metadataService: MetadataService,
    private val bookRepository: BookRepository
) {
    companion object

    /**
     * Split the book at [sourceDir] into the given [SplitGroup]s: each group
     * is materialized as its own book folder under `.split/<title>-<hash>/`
     * and imported, reusing the source's cover. The source folder is left
     * untouched except for a `.split-files.json` marker recording the claimed
     * files.
     */
    suspend fun split(sourceDir: String, groups: List<SplitGroup>): Result<List<Book>> = runCatching {
        // Checked before the try, like the library root below, because nothing has been written
        // yet, so there is nothing to roll back.
        require(groups.isNotEmpty()) { "Split requires at least 1 group" }

        val libraryRoot = fileOps.getLibraryRoot() ?: error("No library root configured")
        val journal = RollbackJournal()

        try {
            val sourceBookId = BookIdGenerator.generateId(sourceDir)
            val sourceMeta = metadataService.getOrGenerateMetadata(sourceBookId, sourceDir).getOrThrow()
            val filesByName = sourceMeta.audioFiles.associateBy { it.name }

            // Claimed set across earlier splits, persisted next to the source.
            val existingClaimedBytes = fileOps.readFile(sourceDir, ".split-files.json")
            val existingClaimed = SplitFileMarker.parse(existingClaimedBytes?.decodeToString())
            val newlyClaimed = LinkedHashSet<String>()

            val books = groups.map { group ->
                val groupFiles = group.fileNames.mapNotNull { filesByName[it] }
                check(groupFiles.isNotEmpty()) {
                    "Group '${group.title}' has no matching files in $sourceDir"
                }
                // Tracks are renumbered 1..n in natural order within each group, and every file
                // keeps pointing at the source's content path.
                val ordered = groupFiles
                    .sortedWith(compareBy(NaturalAudioOrder) { it.name })
                    .mapIndexed { index, file ->
                        file.copy(trackNumber = index + 1, contentPath = sourceMeta.contentPath)
                    }

                val title = sanitizeDirName(group.title).ifBlank { "Split Book" }
                // The folder name hashes the source path plus the group's file names, so the same
                // group always maps to the same folder.
                val manifestDir = fileOps.ensureDirectory(
                    libraryRoot,
                    ".split/$title-${shortHash(listOf(sourceDir) + group.fileNames)}"
                )
                // Rollback steps ignore a failed result of their own.
                journal.register { fileOps.deletePath(manifestDir).getOrNull() }
                val bookId = BookIdGenerator.generateId(manifestDir)
                val now = PlatformTime.currentTimeMillis()
                val metadata = LibrarianMetadata(
                    bookId = bookId,
                    title = title.ifBlank { group.title },
                    authors = emptyList(),
                    localCoverPath = sourceMeta.localCoverPath,
                    localPath = manifestDir,
                    lastScannedAt = now,
                    audioFiles = ordered,
                    totalDurationMs = ordered.sumOf { it.durationMs },
                    chapters = buildChaptersFromFiles(ordered),
                    lastMetadataUpdate = now,
                    createdAt = now,
                    updatedAt = now,
                    lastModified = now,
                    sourcePath = sourceDir
                )
                metadataService.saveGeneratedMetadata(metadata)
                newlyClaimed += group.fileNames
                // Deleting the imported book is registered only after the import succeeds.
                bookRepository.scanAndImportBook(bookId, manifestDir, null).getOrThrow().also { book ->
                    journal.register { bookRepository.deleteBook(book.id, false).getOrNull() }
                }
            }

            // Persist the claimed set before the source's DB row is refreshed.
            // Journaled: if anything below fails, the marker write is undone
            // (restoring the prior claimed set, or deleting the file if there
            // was none).
            fileOps.writeFile(
                sourceDir,
                ".split-files.json",
                SplitFileMarker.serialize(existingClaimed + newlyClaimed).encodeToByteArray()
            )
            journal.register {
                runCatching {
                    // The prior marker bytes are written back unchanged rather than re-serialized.
                    if (existingClaimedBytes != null) {
                        fileOps.writeFile(sourceDir, ".split-files.json", existingClaimedBytes)
                    } else {
                        fileOps.deletePath("$sourceDir/.split-files.json")
                    }
                }
            }

            // A source with no database row skips the refresh instead of failing.
            val sourceBook = bookRepository.getBookByPath(sourceMeta.contentPath).getOrThrow()
            if (sourceBook != null) {
                bookRepository.refreshMetadata(sourceBook.id, sourceDir).getOrThrow()
            }
            // Clearing the journal only after every step has succeeded means a failure anywhere
            // above still undoes all folders, imports and the marker write.
            journal.clear()
            books
        } catch (cause: Throwable) {
            // Every registered undo runs before the error is rethrown; the outer runCatching then
            // turns it into a failed Result.
            journal.rollback(cause)
            throw cause
        }
    }
}
