package com.draroren.librarian.domain.local

/**
 * Browses local storage for the local-library manager.
 */
interface LocalLibraryBrowser {
    /**
     * Returns the entries of the directory at [path].
     */
    suspend fun listDirectory(path: String?): List<LocalNode>

    /**
     * Returns the directories the picker can start from.
     */
    suspend fun getRootDirectories(): List<String>
}
