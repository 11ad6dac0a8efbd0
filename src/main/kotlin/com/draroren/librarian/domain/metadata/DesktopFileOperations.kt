/*
 * Runs the library's file operations on the local disk, with each suspend method moving its work
 * onto Dispatchers.IO. Every incoming path first goes through resolvePath, which joins relative
 * paths to the library root read from the current settings. Read, list and query methods turn any
 * exception into an empty list, null or false, while the write methods and ensureDirectory let
 * errors propagate. deletePath and renamePath wrap their errors in Result. Metadata JSON is staged
 * in a hidden .tmp file and moved over the target, and replaceFileFromChunks streams into a hidden
 * .repair file and swaps it in behind a .previous backup.
 */
package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.local.LibraryScanRules
import com.draroren.librarian.domain.settings.SettingsManager
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * JVM Desktop implementation of [PlatformFileOperations].
 * Works directly on the local file system through java.io.File.
 */
class DesktopFileOperations(
    private val settingsManager: SettingsManager
) : PlatformFileOperations {

    /**
     * isAudioFile tests names against these extensions with a leading dot, but listNonAudioFiles
     * compares them with File.extension directly.
     */
    private val audioExtensions = LibraryScanRules.AUDIO_EXTENSIONS

    /**
     * first() takes only the settings value current at call time, so later changes are seen only
     * on the next call; a blank path counts as no root.
     */
    private suspend fun libraryRootOrNull(): String? =
        settingsManager.settings.first().localLibraryPath.takeIf { it.isNotBlank() }

    override suspend fun resolvePath(path: String): String {
        val trimmed = path.trim()
        // This is plain prefix removal, so percent-escapes in a file URI stay encoded.
        if (trimmed.startsWith("file://")) return trimmed.removePrefix("file://")
        if (File(trimmed).isAbsolute) return trimmed
        return libraryRootOrNull()?.let { File(it, trimmed).absolutePath } ?: trimmed
    }

    private fun isAudioFile(name: String): Boolean {
        // Only the name is lowercased, so "Book.MP3" matches only if the extension list holds
        // "mp3" in lowercase.
        val lower = name.lowercase()
        return audioExtensions.any { lower.endsWith(".$it") }
    }

    override suspend fun listAudioFiles(directoryPath: String): List<FileInfo> =
        withContext(Dispatchers.IO) {
            try {
                val dir = File(resolvePath(directoryPath))
                if (!dir.exists() || !dir.isDirectory) return@withContext emptyList()
                // walkTopDown descends into every subdirectory, hidden ones included, unlike
                // listSubdirectories, which reads one level and skips hidden entries.
                dir.walkTopDown()
                    .filter { it.isFile && isAudioFile(it.name) }
                    .map { file ->
                        FileInfo(
                            name = file.name,
                            path = file.absolutePath,
                            sizeBytes = file.length(),
                            format = file.extension.lowercase(),
                            lastModified = file.lastModified()
                        )
                    }
                    .sortedBy { it.name }
                    .toList()
            } catch (_: Exception) { emptyList() }
        }

    override suspend fun findCoverArt(directoryPath: String): String? =
        withContext(Dispatchers.IO) {
            try {
                val dir = File(resolvePath(directoryPath))
                if (!dir.exists() || !dir.isDirectory) return@withContext null
                // The fixed names win in this order, so cover.png is chosen over folder.jpg when
                // both exist.
                val candidates = listOf("cover.jpg", "cover.png", "folder.jpg", "folder.png")
                for (name in candidates) {
                    val file = File(dir, name)
                    if (file.exists() && file.isFile) return@withContext file.absolutePath
                }
                val imageExtensions = setOf("jpg", "jpeg", "png", "webp")
                // The fallback takes the first image in listFiles order, which the file system
                // decides, so with several images the pick is not defined by name.
                dir.listFiles()?.firstOrNull {
                    it.isFile && it.extension.lowercase() in imageExtensions
                }?.absolutePath
            } catch (_: Exception) { null }
        }

    override suspend fun exists(path: String): Boolean = withContext(Dispatchers.IO) {
        try { File(resolvePath(path)).exists() } catch (_: Exception) { false }
    }

    override suspend fun getFileSize(path: String): Long? = withContext(Dispatchers.IO) {
        // takeIf stops a missing file from reporting length 0, so callers get null instead.
        try { File(resolvePath(path)).takeIf { it.exists() }?.length() } catch (_: Exception) { null }
    }

    override suspend fun getLastModified(path: String): Long? = withContext(Dispatchers.IO) {
        try { File(resolvePath(path)).takeIf { it.exists() }?.lastModified() } catch (_: Exception) { null }
    }

    override suspend fun isDirectory(path: String): Boolean = withContext(Dispatchers.IO) {
        try { File(resolvePath(path)).isDirectory } catch (_: Exception) { false }
    }

    override suspend fun readLibrarianJson(directoryPath: String): String? = withContext(Dispatchers.IO) {
        try {
            val dir = File(resolvePath(directoryPath))
            val file = File(dir, "librarian.json")
            // readText decodes as UTF-8, matching the UTF-8 bytes that writeLibrarianJson produces
            // with toByteArray().
            if (file.exists() && file.isFile) file.readText() else null
        } catch (_: Exception) { null }
    }

    override suspend fun writeLibrarianJson(directoryPath: String, json: String) {
        withContext(Dispatchers.IO) {
            val dir = File(resolvePath(directoryPath))
            // If the directory is missing, the write is skipped without any error; a failure
            // inside writeAtomically still propagates to the caller.
            if (dir.exists()) {
                writeAtomically(File(dir, "librarian.json"), json.toByteArray())
            }
        }
    }

    override suspend fun readStatsJson(directoryPath: String): String? = withContext(Dispatchers.IO) {
        try {
            val dir = File(resolvePath(directoryPath))
            val file = File(dir, "stats.json")
            if (file.exists() && file.isFile) file.readText() else null
        } catch (_: Exception) { null }
    }

    override suspend fun writeStatsJson(directoryPath: String, json: String) {
        withContext(Dispatchers.IO) {
            val dir = File(resolvePath(directoryPath))
            if (dir.exists()) {
                writeAtomically(File(dir, "stats.json"), json.toByteArray())
            }
        }
    }

    private fun writeAtomically(target: File, bytes: ByteArray) {
        // The hidden staging file sits in the target's own directory, e.g. ".stats.json.tmp", so
        // the move stays within one file store, which ATOMIC_MOVE needs.
        val temporary = File(target.parentFile, ".${target.name}.tmp")
        try {
            temporary.writeBytes(bytes)
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            // After a successful move the staging file is gone and this delete does nothing; after
            // a failed write or move it removes the leftover.
            temporary.delete()
        }
    }

    override suspend fun writeFile(directoryPath: String, fileName: String, bytes: ByteArray) {
        withContext(Dispatchers.IO) {
            val dir = File(resolvePath(directoryPath))
            // Unlike writeLibrarianJson, missing directories are created here, and the target is
            // overwritten in place rather than staged.
            if (!dir.exists()) dir.mkdirs()
            File(dir, fileName).writeBytes(bytes)
        }
    }

    override suspend fun replaceFileFromChunks(
        directoryPath: String,
        fileName: String,
        chunks: Flow<ByteArray>,
        validate: suspend (Long) -> Unit,
    ): Long = withContext(Dispatchers.IO) {
        val directory = File(resolvePath(directoryPath)).also { it.mkdirs() }
        val target = File(directory, fileName)
        // Any leftover .repair file from an earlier attempt is removed first.
        val temporary = File(directory, ".$fileName.repair").apply { delete() }
        try {
            var bytes = 0L
            // use closes the buffered stream, flushing it, before the length check reads the file
            // size.
            temporary.outputStream().buffered().use { output ->
                chunks.collect { chunk ->
                    output.write(chunk)
                    bytes += chunk.size
                }
            }
            // The on-disk size must equal the summed chunk sizes; for example, three 4096-byte
            // chunks must leave a 12288-byte file.
            check(temporary.length() == bytes) { "Could not finish replacement for $fileName" }
            // The caller's check runs before the existing file is touched, so a throw here leaves
            // the target unchanged and removes the staged file.
            validate(bytes)
            val backup = File(directory, ".$fileName.previous").apply { delete() }
            // The current file is renamed aside first, so a failed install can restore it.
            if (target.exists()) check(target.renameTo(backup)) { "Could not preserve existing $fileName" }
            if (!temporary.renameTo(target)) {
                // If the new file cannot be put in place, the backup is renamed back to the target
                // name before the error is thrown.
                if (backup.exists()) backup.renameTo(target)
                error("Could not install replacement for $fileName")
            }
            backup.delete()
            bytes
        } catch (throwable: Throwable) {
            temporary.delete()
            throw throwable
        }
    }

    override suspend fun readFile(directoryPath: String, fileName: String): ByteArray? =
        withContext(Dispatchers.IO) {
            try {
                val file = File(resolvePath(directoryPath), fileName)
                if (file.exists() && file.isFile) file.readBytes() else null
            } catch (_: Exception) { null }
        }

    // The cover is used where it is; the source path is returned unchanged.
    override suspend fun copyCoverToCache(sourcePath: String, bookId: Int): String = sourcePath

    /**
     * This is true only when a non-blank library root is configured.
     */
    override suspend fun canValidatePaths(): Boolean = libraryRootOrNull() != null

    override suspend fun getLibraryRoot(): String? = libraryRootOrNull()

    override suspend fun listSubdirectories(directoryPath: String): List<DirectoryInfo> =
        withContext(Dispatchers.IO) {
            try {
                val dir = File(resolvePath(directoryPath))
                if (!dir.exists() || !dir.isDirectory) return@withContext emptyList()
                // Absolute paths: callers list and read inside each child and compare it with the
                // absolute paths of the files found there.
                dir.listFiles()
                    ?.filter { it.isDirectory && !it.isHidden }
                    ?.map { subdir ->
                        DirectoryInfo(name = subdir.name, path = subdir.absolutePath, lastModified = subdir.lastModified())
                    } ?: emptyList()
            } catch (_: Exception) { emptyList() }
        }

    override suspend fun getAvailableStorageBytes(): Long? = withContext(Dispatchers.IO) {
        try {
            // Without a root, free space is measured on the user's home file store; a root that
            // does not exist makes getFileStore throw, which yields null.
            val root = libraryRootOrNull()?.let { File(it) } ?: File(System.getProperty("user.home"))
            Files.getFileStore(root.toPath()).usableSpace
        } catch (_: Exception) { null }
    }

    override suspend fun listNonAudioFiles(directoryPath: String): List<FileInfo> {
        // These metadata files are excluded only by exact name, and the scan covers direct
        // children, not subdirectories.
        val systemFiles = setOf("librarian.json", "stats.json")
        return withContext(Dispatchers.IO) {
            try {
                File(resolvePath(directoryPath)).listFiles()
                    ?.filter { it.isFile && !audioExtensions.contains(it.extension.lowercase()) && !systemFiles.contains(it.name) }
                    ?.map { file ->
                        FileInfo(
                            name = file.name,
                            path = file.absolutePath,
                            sizeBytes = file.length(),
                            format = file.extension.lowercase(),
                            lastModified = file.lastModified()
                        )
                    }
                    ?.sortedBy { it.name }
                    ?: emptyList()
            } catch (_: Exception) { emptyList() }
        }
    }

    override suspend fun ensureDirectory(directoryPath: String, relativeSubPath: String): String =
        withContext(Dispatchers.IO) {
            val file = File(resolvePath(directoryPath), relativeSubPath)
            // The mkdirs result is ignored, so the absolute path is returned even if creation
            // failed.
            file.mkdirs()
            file.absolutePath
        }

    override suspend fun listFiles(directoryPath: String): List<FileInfo> =
        withContext(Dispatchers.IO) {
            try {
                // Unlike listNonAudioFiles, this returns every direct regular file, audio and
                // metadata included, sorted by name.
                File(resolvePath(directoryPath)).listFiles()
                    ?.filter { it.isFile }
                    ?.map { file ->
                        FileInfo(
                            name = file.name,
                            path = file.absolutePath,
                            sizeBytes = file.length(),
                            format = file.extension.lowercase(),
                            lastModified = file.lastModified()
                        )
                    }
                    ?.sortedBy { it.name }
                    ?: emptyList()
            } catch (_: Exception) { emptyList() }
        }

    override suspend fun deletePath(path: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val resolved = resolvePath(path)
            val file = File(resolved)
            // A path that does not exist counts as success; a failed deleteRecursively may already
            // have removed part of a tree.
            if (file.exists()) {
                if (!file.deleteRecursively()) throw Exception("Failed to delete $resolved")
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun renamePath(path: String, newName: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val resolved = resolvePath(path)
            val file = File(resolved)
            if (!file.exists()) throw Exception("Path does not exist: $resolved")
            // newName is resolved against the parent, so the item is renamed in place and cannot
            // move to another directory by this call.
            val target = File(file.parentFile, newName)
            if (!file.renameTo(target)) throw Exception("Failed to rename $resolved")
            // On success the new absolute path is returned so callers can replace the old one.
            Result.success(target.absolutePath)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
