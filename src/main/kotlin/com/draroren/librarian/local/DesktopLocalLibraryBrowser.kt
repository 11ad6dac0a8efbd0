/*
 * Lists the entries of a folder on disk as sorted LocalNode values and reports the configured
 * library path as the only root. When no path is given, it falls back to the library path from
 * settings. Each child goes through mapFileToNode, which keeps folders and supported audio files
 * and classifies folders by their direct contents. All disk work runs on the IO dispatcher, and
 * errors are logged and become empty results or skipped entries.
 */
package com.draroren.librarian.local

import com.draroren.librarian.domain.local.LocalLibraryBrowser
import com.draroren.librarian.domain.local.LocalNode
import com.draroren.librarian.domain.local.NodeType
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.filesystem.FileSystemOperations

import io.github.aakira.napier.Napier

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Desktop implementation of [LocalLibraryBrowser] using the JVM File API.
 */
class DesktopLocalLibraryBrowser(
    private val settingsManager: SettingsManager,
    private val fileSystemOperations: FileSystemOperations
) : LocalLibraryBrowser {

    companion object {
        /**
         * Extensions are matched after lowercasing, so entries here must stay lowercase; a file
         * named "Track.MP3" still matches.
         */
        private val SUPPORTED_AUDIO_EXTENSIONS = setOf("mp3", "m4a", "m4b", "aac", "ogg", "flac", "wav")
    }

    override suspend fun listDirectory(path: String?): List<LocalNode> = withContext(Dispatchers.IO) {
        try {
            // A null or blank path means the configured library root, read once from the current
            // settings value.
            val targetPath = if (path.isNullOrBlank()) {
                val settings = settingsManager.settings.first()
                settings.localLibraryPath
            } else {
                path
            }

            val directory = File(targetPath)
            // A missing path or a plain file yields an empty list rather than an error.
            if (!directory.exists() || !directory.isDirectory) {
                return@withContext emptyList()
            }

            // listFiles returns null on an I/O error, which becomes an empty list; a child that
            // throws while mapping is logged and dropped, so one bad entry does not empty the
            // whole listing.
            val nodes = directory.listFiles()?.mapNotNull { file ->
                try {
                    mapFileToNode(file)
                } catch (e: Exception) {
                    Napier.e("Error mapping file ${file.absolutePath}: ${e.message}")
                    null
                }
            } ?: emptyList()

            // Sorts by NodeType declaration order first, then by case-insensitive name, so "apple"
            // and "Banana" of the same type come out as apple, Banana.
            nodes.sortedWith(compareBy({ it.type.ordinal }, { it.name.lowercase() }))
        } catch (e: Exception) {
            Napier.e("Error listing directory $path: ${e.message}")
            emptyList()
        }
    }

    override suspend fun getRootDirectories(): List<String> = withContext(Dispatchers.IO) {
        try {
            val settings = settingsManager.settings.first()
            // A blank configured path gives no roots; otherwise there is exactly one root.
            listOf(settings.localLibraryPath).filter { it.isNotBlank() }
        } catch (e: Exception) {
            Napier.e("Error getting root directories: ${e.message}")
            emptyList()
        }
    }

    private fun mapFileToNode(file: File): LocalNode? {
        return if (file.isDirectory) {
            // Only direct children count; audio nested deeper does not make this folder playable.
            val hasAudioFiles = file.listFiles()?.any { 
                it.isFile && SUPPORTED_AUDIO_EXTENSIONS.contains(it.extension.lowercase())
            } ?: false
            
            val hasSubDirectories = file.listFiles()?.any { it.isDirectory } ?: false
            
            // Audio takes precedence, so a folder holding both an mp3 and a subfolder is a
            // PlayableFolder.
            val type = when {
                hasAudioFiles -> NodeType.PlayableFolder
                hasSubDirectories -> NodeType.ContainerFolder
                else -> NodeType.EmptyFolder
            }
            val isMutable = file.resolve("librarian.json").exists()
            // Map directory size via filesystem operations helper
            val dirSize = fileSystemOperations.getDirectorySize(file.absolutePath)
            LocalNode(
                name = file.name,
                path = file.absolutePath,
                type = type,
                hasLibrarianJson = isMutable,
                null,
                sizeBytes = dirSize,
                lastModified = file.lastModified()
            )
        } else {
            // Files without a supported extension return null and are removed by mapNotNull in
            // listDirectory.
            val extension = file.extension.lowercase()
            if (SUPPORTED_AUDIO_EXTENSIONS.contains(extension)) {
                LocalNode(
                    name = file.name,
                    path = file.absolutePath,
                    type = NodeType.PlayableFile,
                    hasLibrarianJson = false,
                    null,
                    sizeBytes = file.length(),
                    lastModified = file.lastModified()
                )
            } else {
                null
            }
        }
    }
}
