package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.model.CachedBookEntry
import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.domain.model.LibraryCache

/**
 * Metadata is keyed by content path; the library cache is one shared document.
 */
interface LibrarianMetadataRepository {
    /**
     * Null when no metadata is available for the path.
     */
    suspend fun readMetadata(contentPath: String): LibrarianMetadata?

    /**
     * Writes metadata for the given content path. Returns true when written successfully.
     */
    suspend fun writeMetadata(contentPath: String, metadata: LibrarianMetadata): Boolean

    suspend fun metadataExists(contentPath: String): Boolean

    suspend fun readCache(): LibraryCache?

    /**
     * Writes the cache. Returns true when written successfully.
     */
    suspend fun writeCache(cache: LibraryCache): Boolean

    suspend fun updateCacheEntry(entry: CachedBookEntry): Boolean

    suspend fun removeCacheEntry(bookId: Int): Boolean

    suspend fun clearCache(): Boolean

    /**
     * Null when no modification time can be read.
     */
    suspend fun getLibrarianJsonModified(contentPath: String): Long?
}
