package com.draroren.librarian.domain.local

import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.util.BookIdGenerator
import com.draroren.librarian.util.NaturalAudioOrder
import com.draroren.librarian.util.PlatformTime

/**
 * Merges several source directories into one book and rolls back partial changes on failure.
 */
class LocalLibraryCombiner(
    private val fileOps: PlatformFileOperations,
    private val metadataService: MetadataService,
    private val bookRepository: BookRepository,
) {
    /** Orchestrates a folder-based combine. */
    suspend fun combine(
        sourceDirs: List<String>,
        title: String,
        author: String?,
        series: String?,
        seriesNumber: String?,
    ): Result<Book> = runCatching {
        // Fails before the try, when there is nothing to undo yet.
        require(sourceDirs.size >= 2) { "Combine requires at least 2 source directories" }
        val libraryRoot = fileOps.getLibraryRoot()
            ?: error("No library root configured")

        val journal = RollbackJournal()
        try {
            // 1. Collect metadata and files from all sources.
            val perSource = sourceDirs.map { dir ->
                metadataService.getOrGenerateMetadata(BookIdGenerator.generateId(dir), dir).getOrThrow()
            }
            // Each track keeps its own source folder as contentPath. Order comes from file names
            // only, not from the order of sourceDirs, and tracks are renumbered from 1 (e.g. 3 + 4
            // files give tracks 1..7).
            val merged = perSource
                .flatMap { md -> md.audioFiles.map { it.copy(contentPath = md.contentPath) } }
                .sortedWith(compareBy(NaturalAudioOrder) { it.fileName })
                .mapIndexed { i, af -> af.copy(trackNumber = i + 1) }
            // Checked before any write, so empty sources leave nothing to roll back.
            check(merged.isNotEmpty()) { "No audio files found in the selected directories" }

            // 2. Create the mirror directory.
            val mirrorName = sanitizeDirName(title).ifBlank { "Combined Book" }
            // The suffix from the source list separates combines that share a title.
            val mirrorDir = fileOps.ensureDirectory(libraryRoot, ".combined/$mirrorName-${shortHash(sourceDirs)}")
            // Registered as soon as the mirror exists, so any later failure removes it.
            journal.register { fileOps.deletePath(mirrorDir) }

            // 3. Generate metadata for the combined book; its id derives from the mirror directory.
            val combinedId = BookIdGenerator.generateId(mirrorDir)
            // Cover comes from the first source in sourceDirs order that has one.
            val coverPath = perSource.firstNotNullOfOrNull { it.localCoverPath }
            val chapters = buildChaptersFromFiles(merged)
            val now = PlatformTime.currentTimeMillis()

            val librarianMetadata = LibrarianMetadata(
                id = combinedId,
                title = mirrorName.ifBlank { title },
                authors = listOfNotNull(author?.trim()?.takeIf { it.isNotBlank() }),
                seriesInfo = series?.trim()?.takeIf { it.isNotBlank() }?.let { mapOf(it to (seriesNumber ?: "")) },
                channel = null,
                seriesPosition = seriesNumber,
                playlistOrder = null,
                totalTracks = null,
                discNumber = null,
                narrators = null,
                localCoverPath = coverPath,
                contentPath = mirrorDir,
                crawledAt = now,
                sourceUrl = null,
                audioFiles = merged,
                totalDurationMs = merged.sumOf { it.durationMs },
                chapters = chapters,
                metadataVersion = now,
                sourceHash = null,
                createdAt = now,
                updatedAt = now,
                lastScannedAt = now,
                combinedSourcePaths = sourceDirs,
            )
            metadataService.saveGeneratedMetadata(librarianMetadata)

            // 4. Write marker files; retire old single-folder entries.
            val markerJson =
                "{\"combinedBookDir\":\"${mirrorDir.replace("\\", "\\\\").replace("\"", "\\\"")}\"}"
            sourceDirs.zip(perSource).forEach { (dir, md) ->
                fileOps.writeFile(dir, "librarian-combined-into.json", markerJson.encodeToByteArray())
                // Registered right after each write, so rollback removes only markers that were
                // actually written.
                journal.register { fileOps.deletePath("$dir/librarian-combined-into.json") }
                bookRepository.getBookByPath(md.contentPath).getOrThrow()?.let { old ->
                    bookRepository.deleteBook(old.id, false).getOrThrow()
                    // If a later step fails, the retired book is re-imported under its old id from
                    // its source folder.
                    journal.register { bookRepository.scanAndImportBook(old.id, dir, null) }
                }
            }

            // 5. Import the combined book.
            val imported = bookRepository.scanAndImportBook(combinedId, mirrorDir, null).getOrThrow()
            journal.register { bookRepository.deleteBook(imported.id, false) }

            // Reached only when every step succeeded; clearing here keeps the registered undo
            // steps from touching a finished combine.
            journal.clear()
            imported
        } catch (t: Throwable) {
            // Undo the registered steps, then rethrow so runCatching returns a failure carrying
            // the original error.
            journal.rollback(t)
            throw t
        }
    }

    companion object
}
