package com.draroren.librarian.util.filesystem

import com.draroren.librarian.domain.model.Book

/**
 * Abstract interface for filesystem operations that may need different
 * implementations per platform.
 */
interface FileSystemOperations {
    
    /**
     * Scans the content directory for audiobook folders and returns basic
     * Book objects.
     */
    suspend fun scanContentDirectoryForBooks(contentPath: String): List<Book>
    
    /**
     * Gets the file size for the given path.
     */
    fun getFileSize(filePath: String): Long

    /**
     * Recursively gets the total byte size of a directory.
     * Returns 0 if the path does not exist.
     */
    fun getDirectorySize(directoryPath: String): Long
    
    /**
     * Checks if a file exists at the given path.
     */
    fun fileExists(filePath: String): Boolean
    
    /**
     * Lists files in a directory.
     */
    fun listFiles(directoryPath: String): List<String>
    
    /**
     * Checks if a path represents a directory.
     */
    fun isDirectory(path: String): Boolean
    
    /**
     * Checks if a file is an audio file based on its extension.
     */
    fun isAudioFile(fileName: String): Boolean
}
