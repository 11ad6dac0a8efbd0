/*
 * Desktop file access built on java.io.File. scanContentDirectoryForBooks runs on the IO
 * dispatcher and turns each immediate subfolder of the content path that holds at least one audio
 * file, as judged by isAudioFile, into a Book. The other methods each wrap a single File query and
 * return 0, false or an empty list when an exception is thrown. No state is kept between calls.
 */
package com.draroren.librarian.util.filesystem

import com.draroren.librarian.domain.model.Book
import io.github.aakira.napier.Napier
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop implementation of [FileSystemOperations].
 *
 * Scans real directories on disk for audiobook content.
 */
class PlatformFileSystemOperations : FileSystemOperations {
    
    override suspend fun scanContentDirectoryForBooks(contentPath: String): List<Book> = withContext(Dispatchers.IO) {
        try {
            val downloadDir = File(contentPath)
            val books = mutableListOf<Book>()
            
            // A missing directory returns an empty list without logging; only exceptions thrown
            // later reach the logged catch below.
            if (!downloadDir.exists()) {
                return@withContext emptyList()
            }
            
            // listFiles gives null when the path is not a readable directory, so the safe call
            // skips the loop and the empty list is returned. Only direct children of a book folder
            // are checked, so audio files in deeper subfolders neither qualify a book nor add to
            // its size.
            downloadDir.listFiles()?.forEach { bookDir ->
                if (bookDir.isDirectory) {
                    val audioFiles = bookDir.listFiles { _, name -> isAudioFile(name) }
                    if (audioFiles?.isNotEmpty() == true) {
                        // The id depends only on the folder name, not on LibraryPaths.bookId. Size
                        // counts audio files alone; dateAdded is the folder's modification time in
                        // epoch milliseconds, or "0" when unavailable.
                        books.add(
                            Book(
                                id = bookDir.name.hashCode(),
                                title = bookDir.name,
                                author = null,
                                series = null,
                                duration = null,
                                narrator = null,
                                description = "",
                                fileSize = audioFiles.sumOf { it.length() },
                                dateAdded = bookDir.lastModified().toString(),
                                isDownloaded = true,
                                contentPath = bookDir.absolutePath
                            )
                        )
                    }
                }
            }
            books
        } catch (e: Exception) {
            Napier.e("Failed to scan desktop content directory: $contentPath", e, "FileSystem")
            emptyList()
        }
    }

    override fun getFileSize(filePath: String): Long {
        return try {
            val file = File(filePath)
            // File.length also returns 0 for a path that does not exist, so a result of 0 does not
            // tell an empty file from an absent one.
            file.length()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Unlike the scan, this counts every file in the tree, not only audio files. For example,
     * a.mp3 of 100 bytes plus sub/cover.jpg of 20 bytes gives 120.
     */
    override fun getDirectorySize(directoryPath: String): Long =
        try {
            val root = File(directoryPath)
            when {
                !root.exists() -> 0L
                root.isFile -> root.length()
                else -> root.walkBottomUp().filter { it.isFile }.fold(0L) { acc, f -> acc + f.length() }
            }
        } catch (_: Exception) { 0L }
    
    override fun fileExists(filePath: String): Boolean {
        return try {
            val file = File(filePath)
            file.exists()
        } catch (e: Exception) {
            false
        }
    }
    
    override fun listFiles(directoryPath: String): List<String> {
        return try {
            val dir = File(directoryPath)
            // Both files and subfolders are returned as absolute paths.
            dir.listFiles()?.map { it.absolutePath } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    override fun isDirectory(path: String): Boolean {
        return try {
            val file = File(path)
            file.isDirectory
        } catch (e: Exception) {
            false
        }
    }
    
    override fun isAudioFile(fileName: String): Boolean {
        // The suffix check ignores case, so "Track.MP3" matches while "book.ogg" does not.
        val lowerFileName = fileName.lowercase()
        return lowerFileName.endsWith(".mp3") || 
               lowerFileName.endsWith(".m4a") || 
               lowerFileName.endsWith(".m4b") ||
               lowerFileName.endsWith(".wav") || 
               lowerFileName.endsWith(".flac") ||
               lowerFileName.endsWith(".aac")
    }
}
