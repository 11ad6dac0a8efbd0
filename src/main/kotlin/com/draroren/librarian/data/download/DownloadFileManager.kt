/*
 * Saves downloaded book bytes to a folder named after the sanitized author and book id, under
 * ".librarian/downloads" in the user's home. Lookup, existence checks and deletion find that
 * folder again by its "_<id>" name suffix. The path lookup returns whichever file the folder lists
 * first.
 */
package com.draroren.librarian.data.download

import com.draroren.librarian.domain.model.Book
import java.io.File

/**
 * Stores downloaded book files under the user's home directory,
 * one folder per book.
 */
class DownloadFileManager {
    private val downloadDir = File(System.getProperty("user.home"), ".librarian/downloads")
    
    init {
        downloadDir.mkdirs()
    }

    suspend fun saveBookFile(
        book: Book,
        data: ByteArray
    ): String {
        val bookDir = File(downloadDir, "${sanitizeFileName(book.author ?: "Unknown")}_${book.id}")
        bookDir.mkdirs()
        
        val extension = getFileExtension(book.downloadUrl, "m4a")
        val fileName = "${sanitizeFileName(book.title)}_${book.id}.$extension"
        val file = File(bookDir, fileName)
        
        file.writeBytes(data)
        
        return file.absolutePath
    }

    suspend fun deleteBookFile(bookId: Int) {
        // listFiles yields null when the directory is unreadable or missing, so this quietly does
        // nothing.
        val bookDir = downloadDir.listFiles()?.find { it.name.endsWith("_${bookId}") }
        bookDir?.deleteRecursively()
    }

    suspend fun getBookFilePath(bookId: Int): String? {
        val bookDir = downloadDir.listFiles()?.find { it.name.endsWith("_${bookId}") }
        return bookDir?.listFiles()?.firstOrNull()?.absolutePath
    }

    suspend fun bookFileExists(bookId: Int): Boolean {
        return getBookFilePath(bookId) != null
    }

    private fun sanitizeFileName(fileName: String): String {
        // Reserved path characters become "_", whitespace runs collapse to one space, then ends
        // are trimmed: " A: B " gives "A_ B".
        return fileName
            .replace(Regex("[<>:\"/\\\\|?*]"), "_")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun getFileExtension(
        url: String,
        defaultExtension: String
    ): String {
        return try {
            // Query and fragment are dropped before the last path segment is read, so
            // ".../x.mp3?t=1" yields "mp3".
            val urlPath = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
            if (urlPath.contains('.')) {
                urlPath.substringAfterLast('.')
            } else {
                defaultExtension
            }
        } catch (e: Exception) {
            defaultExtension
        }
    }
}
