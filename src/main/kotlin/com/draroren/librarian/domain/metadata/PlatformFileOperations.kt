/*
 * Declares the file system operations that each platform provides. It also supplies default
 * behaviour built on those operations. Replacing a file from chunks buffers the whole flow in
 * memory, validates the total size and then hands the bytes to replaceFile, which by default calls
 * writeFile. Recursive listing of non-audio files walks the tree depth first through
 * listNonAudioFilesDirectChildren and listSubdirectories, bounded by a depth limit and a file cap.
 */
package com.draroren.librarian.domain.metadata

import kotlinx.coroutines.flow.Flow

// Contract for platform-specific file system operations.
interface PlatformFileOperations {

    suspend fun listAudioFiles(directoryPath: String): List<FileInfo>

    // Returns the path of a discovered cover image file, or null if none found.
    suspend fun findCoverArt(directoryPath: String): String?

    suspend fun exists(path: String): Boolean

    suspend fun getFileSize(path: String): Long?

    suspend fun getLastModified(path: String): Long?

    suspend fun isDirectory(path: String): Boolean

    suspend fun readLibrarianJson(directoryPath: String): String?

    suspend fun writeLibrarianJson(directoryPath: String, json: String)

    suspend fun readStatsJson(directoryPath: String): String?

    suspend fun writeStatsJson(directoryPath: String, json: String)

    suspend fun writeFile(directoryPath: String, fileName: String, bytes: ByteArray)

    suspend fun readFile(directoryPath: String, fileName: String): ByteArray?

    suspend fun copyCoverToCache(sourcePath: String, bookId: Int): String?

    suspend fun canValidatePaths(): Boolean

    suspend fun listSubdirectories(directoryPath: String): List<DirectoryInfo>

    suspend fun getLibraryRoot(): String?

    suspend fun resolvePath(path: String): String

    /**
     * Joins with exactly one separator; for example "/music/" and "/a.mp3" give "/music/a.mp3".
     */
    suspend fun resolveChildPath(directoryPath: String, relativePath: String): String =
        directoryPath.trimEnd('/') + "/" + relativePath.trimStart('/')

    suspend fun replaceFile(directoryPath: String, fileName: String, bytes: ByteArray) {
        writeFile(directoryPath, fileName, bytes)
    }

    suspend fun replaceFileFromChunks(
        directoryPath: String,
        fileName: String,
        chunks: Flow<ByteArray>,
        validate: suspend (Long) -> Unit = {},
    ): Long {
        val buffered = mutableListOf<ByteArray>()
        var totalBytes = 0L
        // Chunks are copied so later changes to an array reused by the producer cannot alter the
        // buffered data.
        chunks.collect { chunk ->
            totalBytes += chunk.size
            buffered += chunk.copyOf()
        }
        // The total is counted as a Long so the sum cannot wrap. A single ByteArray is indexed by
        // Int, so a larger total fails here with IllegalArgumentException before any write.
        require(totalBytes <= Int.MAX_VALUE) {
            "Chunked replacement is too large for this platform implementation."
        }
        val bytes = ByteArray(totalBytes.toInt())
        var offset = 0
        buffered.forEach { chunk ->
            chunk.copyInto(bytes, offset)
            offset += chunk.size
        }
        // Validation runs only after the whole flow has been collected and before the write, so an
        // exception thrown here leaves the target untouched.
        validate(totalBytes)
        replaceFile(directoryPath, fileName, bytes)
        return totalBytes
    }

    suspend fun deletePath(path: String): Result<Unit>

    suspend fun renamePath(path: String, newName: String): Result<String>

    suspend fun listNonAudioFiles(directoryPath: String): List<FileInfo>

    suspend fun listNonAudioFilesDirectChildren(directoryPath: String): List<FileInfo> =
        listNonAudioFiles(directoryPath)

    suspend fun listNonAudioFilesRecursively(
        directoryPath: String,
        maxDepth: Int = 4,
        maxFiles: Int = 500,
    ): List<FileInfo> {
        require(maxDepth >= 0) { "maxDepth must not be negative." }
        require(maxFiles > 0) { "maxFiles must be positive." }

        val files = mutableListOf<FileInfo>()
        // Each call stops early once the cap is reached, and take trims the last batch; for
        // example, with maxFiles 5 and 3 files already found, at most 2 more are added.
        suspend fun collect(path: String, depth: Int) {
            if (files.size >= maxFiles) {
                return
            }
            files += listNonAudioFilesDirectChildren(path).take(maxFiles - files.size)
            // Depth 0 is the starting directory, so a maxDepth of 0 lists only its direct
            // children.
            if (depth >= maxDepth || files.size >= maxFiles) {
                return
            }
            listSubdirectories(path)
                .sortedBy { directory -> directory.name }
                .forEach { directory ->
                    collect(directory.path, depth + 1)
                }
        }

        collect(directoryPath, 0)
        // The traversal order is discarded, and results come back ordered by name, with ties
        // broken by path.
        return files.sortedWith(compareBy<FileInfo> { file -> file.name }.thenBy { file -> file.path })
    }

    suspend fun getAvailableStorageBytes(): Long?

    suspend fun ensureDirectory(directoryPath: String, relativeSubPath: String): String

    suspend fun listFiles(directoryPath: String): List<FileInfo>
}
