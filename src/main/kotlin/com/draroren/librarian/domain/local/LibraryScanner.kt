package com.draroren.librarian.domain.local

import com.draroren.librarian.domain.metadata.DirectoryInfo
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.util.filesystem.LibraryPaths

/**
 * Walks the library tree and returns every directory that directly
 * contains audio files, paired with path-inferred metadata.
 *
 * Traversal rules:
 *  • A directory with audio files directly inside it becomes a book; the
 *    walk still descends into it.
 *  • Every other kept directory is descended into as well.
 *  • Folders carrying a combined-into/duplicate-of marker are skipped and not
 *    descended into.
 *  • Hidden / system directories are skipped.
 *  • A folder with a download in progress (a ".part" file) is not a book yet.
 */
class LibraryScanner(
    private val fileOperations: PlatformFileOperations,
) {

    suspend fun scan(libraryRoot: String): List<ScannedBookFolder> {
        val books = mutableListOf<ScannedBookFolder>()
        val queue = ArrayDeque<String>().apply { add(libraryRoot) }

        // Breadth-first walk, so books come back shallowest level first. The root itself is never
        // tested for audio or markers. Only its descendants can become books.
        while (queue.isNotEmpty()) {
            val dir = queue.removeFirst()
            // A directory that can't be listed yields no children, so that branch is dropped
            // without failing the whole scan.
            val subdirs = runCatching { fileOperations.listSubdirectories(dir) }.getOrDefault(emptyList())
            for (child in subdirs) {
                if (LibraryScanRules.isSkippedDirectory(child.name)) continue
                // Skipped and consumed folders are never queued, so their entire subtree is
                // excluded.
                if (isConsumed(child.path)) continue

                if (hasDirectAudio(child.path)) {
                    books += toBookFolder(libraryRoot, child)
                }
                // Queued even when it is a book, so nested book folders below it are still found.
                queue.add(child.path)
            }
        }
        return books
    }

    private suspend fun isConsumed(directoryPath: String): Boolean {
        val markers = listOf(
            LibraryScanRules.COMBINED_MARKER_FILENAME,
            LibraryScanRules.DUPLICATE_MARKER_FILENAME,
        )
        // A marker counts as present when it can be read.
        val present = markers.filter { marker ->
            runCatching { fileOperations.readFile(directoryPath, marker) }.getOrNull() != null
        }
        return LibraryScanRules.isMarkedAsConsumed(present.toSet())
    }

    /**
     * True when [directoryPath] has audio files directly inside it. A folder
     * that only contains subdirectories has no direct audio and is not
     * treated as a book.
     */
    private suspend fun hasDirectAudio(directoryPath: String): Boolean {
        // A download in progress streams its current file into "<name>.part"; the folder is a book
        // once the download manager has finished it.
        val direct = runCatching { fileOperations.listFiles(directoryPath) }.getOrDefault(emptyList())
        if (direct.any { it.name.endsWith(".part") }) return false
        val files = runCatching { fileOperations.listAudioFiles(directoryPath) }.getOrDefault(emptyList())
        // Files claimed by split books don't count, as in the book's own metadata.
        val claimed = SplitFileMarker.parse(
            runCatching { fileOperations.readFile(directoryPath, SplitFileMarker.FILENAME) }.getOrNull()?.decodeToString(),
        )
        return files.any { file ->
            val rel = file.path.removePrefix(directoryPath).removePrefix("/")
            !rel.contains('/') && file.name !in claimed
        }
    }

    private suspend fun toBookFolder(libraryRoot: String, dir: DirectoryInfo): ScannedBookFolder {
        val rel = LibraryPaths.relativePath(libraryRoot, dir.path)
        // A relative path such as "Author/Series/Book" is passed as its '/'-separated segments.
        val inferred = LocalBookPathInference.infer(rel.split('/'))
        return ScannedBookFolder(
            rel,
            dir.path,
            inferred.title,
            inferred.author,
            inferred.series,
            inferred.seriesNumber,
        )
    }
}
