package com.draroren.librarian.domain.local

import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.ChapterInfo
import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.util.BookIdGenerator
import com.draroren.librarian.util.NaturalAudioOrder
import com.draroren.librarian.util.PlatformTime
import java.io.File

/**
 * Merges several source directories into one book, splits one into several, and undoes both;
 * partial changes are rolled back on failure.
 */
class LocalLibraryCombiner(
    internal val fileOps: PlatformFileOperations,
    private val metadataService: MetadataService,
    private val bookRepository: BookRepository,
) {
    companion object {
        const val COMBINED_MARKER_FILENAME = "librarian-combined-into.json"
        private const val COMBINED_INTO_FILENAME = "librarian-combined-into.json"
    }

    data class CombineResult(
        val audioFile: File,
        val chapters: List<ChapterInfo>,
        val bookTitle: String,
        val bookAuthor: String
    )

    data class SplitGroup(
        val title: String,
        val fileNames: List<String>,
    )

    /**
     * Inverse journal for combine mutations. Each completed mutation registers the
     * operation that undoes it; on failure the inverses run in reverse order.
     */
    private class RollbackJournal {
        private val steps = mutableListOf<suspend () -> Unit>()

        fun register(rollbackStep: suspend () -> Unit) {
            steps.add(rollbackStep)
        }

        /**
         * Run registered inverses newest-first. A failing rollback step never aborts the
         * remaining ones (best-effort restore); its failure is attached to [cause] so it
         * surfaces alongside the original error instead of replacing it.
         */
        suspend fun rollback(cause: Throwable) {
            // Steps are not removed as they run, so calling rollback again replays every inverse.
            for (i in steps.indices.reversed()) {
                try {
                    steps[i]()
                } catch (t: Throwable) {
                    cause.addSuppressed(t)
                }
            }
        }

        /** Forget all registered steps. */
        fun clear() {
            // After this, a later rollback runs nothing, so completed mutations are no longer
            // undone.
            steps.clear()
        }
    }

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
                .flatMap { md -> md.audioFiles.map { it.copy(sourceDir = md.contentPath) } }
                .sortedWith(compareBy(NaturalAudioOrder) { it.name })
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
                bookId = combinedId,
                title = mirrorName.ifBlank { title },
                author = listOfNotNull(author?.trim()?.takeIf { it.isNotBlank() }),
                series = series?.trim()?.takeIf { it.isNotBlank() }?.let { mapOf(it to (seriesNumber ?: "")) },
                seriesId = null,
                seriesNumber = seriesNumber,
                description = null,
                rating = null,
                publishedYear = null,
                coverUrl = null,
                localCoverPath = coverPath,
                contentPath = mirrorDir,
                downloadedAt = now,
                fileSize = null,
                audioFiles = merged,
                totalDurationMs = merged.sumOf { it.durationMs },
                chapters = chapters,
                chaptersExtractedAt = now,
                progress = null,
                createdAt = now,
                lastUpdatedAt = now,
                lastScannedAt = now,
                combinedFromDirs = sourceDirs,
            )
            metadataService.saveGeneratedMetadata(librarianMetadata)

            // 4. Write marker files, which keep each source's tags for the undo; retire old
            // single-folder entries.
            sourceDirs.zip(perSource).forEach { (dir, md) ->
                val oldBook = bookRepository.getBookByPath(md.contentPath).getOrThrow()
                writeCombinedMarker(mirrorDir, dir, oldBook?.userTags.orEmpty())
                // Registered right after each write, so rollback removes only markers that were
                // actually written.
                journal.register { fileOps.deletePath("$dir/librarian-combined-into.json") }
                oldBook?.let { old ->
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
                val userTags = readCombinedMarkerTags(sourceDir)
                fileOps.deletePath("$sourceDir/$COMBINED_INTO_FILENAME").getOrThrow()
                // Registered only after the marker delete succeeds, so rollback never undoes a
                // step that did not complete.
                journal.register { writeCombinedMarker(combinedDir, sourceDir, userTags) }

                val sourceId = BookIdGenerator.generateId(sourceDir)
                val imported = bookRepository.scanAndImportBook(sourceId, sourceDir, serverBook = null).getOrThrow()
                journal.register { bookRepository.deleteBook(imported.id, deleteFiles = false) }
                // The tags the source book had before the combine come back with it.
                if (userTags.isNotEmpty()) bookRepository.updateFromServer(imported.copy(userTags = userTags)).getOrThrow()
            }

            // Files are kept so the rollback registered next can re-import from combinedDir.
            bookRepository.deleteBook(book.id, deleteFiles = false).getOrThrow()
            journal.register { bookRepository.scanAndImportBook(book.id, combinedDir, serverBook = null) }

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
                        file.copy(trackNumber = index + 1, sourceDir = sourceMeta.contentPath)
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
                    author = sourceMeta.author,
                    seriesId = null,
                    description = null,
                    rating = null,
                    publishedYear = null,
                    coverUrl = null,
                    localCoverPath = sourceMeta.localCoverPath,
                    contentPath = manifestDir,
                    downloadedAt = now,
                    fileSize = null,
                    lastScannedAt = now,
                    audioFiles = ordered,
                    totalDurationMs = ordered.sumOf { it.durationMs },
                    chapters = buildChaptersFromFiles(ordered),
                    chaptersExtractedAt = now,
                    progress = null,
                    createdAt = now,
                    lastUpdatedAt = now,
                    splitFromDir = sourceDir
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
            if (sourceBook != null && sourceMeta.audioFiles.all { it.name in existingClaimed + newlyClaimed }) {
                // Every file now belongs to a split book, so the source leaves the library until
                // an undo releases its files.
                bookRepository.deleteBook(sourceBook.id, false).getOrThrow()
                journal.register { bookRepository.scanAndImportBook(sourceBook.id, sourceDir, null) }
            } else if (sourceBook != null) {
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

            // Phase 3 — recook source metadata and refresh the source book row, bringing it back
            // when a split that claimed all its files had taken it out of the library.
            val sourceBookId = BookIdGenerator.generateId(sourceDir)
            val sourceMetadata = metadataService.getOrGenerateMetadata(sourceBookId, sourceDir).getOrThrow()
            val existingSourceBook = bookRepository.getBookByPath(sourceMetadata.contentPath).getOrThrow()
            if (existingSourceBook != null) {
                bookRepository.refreshMetadata(existingSourceBook.id, sourceDir).getOrThrow()
            } else {
                val reimported = bookRepository.scanAndImportBook(sourceBookId, sourceDir, null).getOrThrow()
                journal.register { bookRepository.deleteBook(reimported.id, false) }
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

    // One chapter per file, laid out back to back on a running timeline.
    private fun buildChaptersFromFiles(files: List<AudioFileInfo>): List<ChapterInfo> {
        var cursor = 0L
        return files.mapIndexed { index, audio ->
            val title = audio.name.substringBeforeLast('.', audio.name)
            ChapterInfo(
                index = index,
                title = title,
                startTimeMs = cursor,
                durationMs = audio.durationMs,
                fileIndex = index
            ).also {
                // The cursor advances after each chapter is built, so durations 1000 and 2000 give
                // starts 0 and 1000.
                cursor += audio.durationMs
            }
        }
    }

    private fun sanitizeDirName(raw: String): String {
        return raw.trim().map { ch ->
            if (ch.isLetterOrDigit() || ch == ' ' || ch == '-' || ch == '_') ch else '_'
        }.joinToString("").trim()
    }

    private fun shortHash(parts: List<String>): String {
        // The separator keeps ["ab","c"] and ["a","bc"] from hashing alike.
        val hash = parts.joinToString("|").hashCode()
        return java.lang.Integer.toString(Math.abs(hash), 36)
    }
}
