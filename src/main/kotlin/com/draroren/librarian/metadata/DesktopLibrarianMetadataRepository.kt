/*
 * Reads and writes per-library librarian.json files and one per-user library cache file on the
 * local filesystem. Every operation switches to Dispatchers.IO. Content paths become directories
 * through resolveDirectoryPath, using the configured local library root for relative paths. Most
 * failures are turned into null, false or an empty cache, and only metadata failures are logged.
 * The cache file is always read and rewritten whole: updateCacheEntry and removeCacheEntry hold
 * cacheMutex across their read-modify-write, while readCache, writeCache and clearCache do not
 * take it.
 */
package com.draroren.librarian.metadata

import com.draroren.librarian.domain.metadata.LibrarianJsonSerializer
import com.draroren.librarian.domain.metadata.LibrarianMetadataRepository
import com.draroren.librarian.domain.model.CachedBookEntry
import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.domain.model.LibraryCache
import com.draroren.librarian.domain.settings.SettingsManager
import io.github.aakira.napier.Napier
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Desktop-specific implementation of Librarian metadata repository.
 * Provides physical filesystem reading/writing for librarian.json.
 */
class DesktopLibrarianMetadataRepository(
    private val settingsManager: SettingsManager
) : LibrarianMetadataRepository {

    companion object {
        private const val LIBRARIAN_JSON_FILENAME = "librarian.json"
        private const val CACHE_FILENAME = "library_cache.json"
    }

    /**
     * Used only by updateCacheEntry and removeCacheEntry; kotlinx Mutex is not reentrant, which
     * works here because the readCache and writeCache calls inside the lock never lock it
     * themselves.
     */
    private val cacheMutex = Mutex()

    private suspend fun resolveDirectoryPath(contentPath: String): File {
        val trimmedPath = contentPath.trim()
        val root = settingsManager.settings.value.localLibraryPath.takeIf { it.isNotBlank() }
        return when {
            trimmedPath.startsWith("file://") -> File(trimmedPath.removePrefix("file://"))
            File(trimmedPath).isAbsolute -> File(trimmedPath)
            root != null -> File(root, trimmedPath)
            else -> File(trimmedPath)
        }
    }

    /**
     * Resolves to user.home/.librarian/cache/library_cache.json; mkdirs runs on every call and its
     * result is ignored, so a failure only shows up when the file is later read or written.
     */
    private fun cacheFile(): File {
        val userHome = System.getProperty("user.home")
        val cacheDir = File(userHome, ".librarian/cache")
        cacheDir.mkdirs()
        return File(cacheDir, CACHE_FILENAME)
    }

    /**
     * Returns null for a missing file, a directory named librarian.json, an unreadable file or
     * content the serializer rejects; only the exception cases are logged.
     */
    override suspend fun readMetadata(contentPath: String): LibrarianMetadata? {
        return withContext(Dispatchers.IO) {
            try {
                val libraryRoot = resolveDirectoryPath(contentPath)
                val metadataFile = File(libraryRoot, LIBRARIAN_JSON_FILENAME)
                
                if (!metadataFile.exists() || !metadataFile.isFile) {
                    return@withContext null
                }

                val jsonContent = metadataFile.readText()
                LibrarianJsonSerializer.decodeMetadata(jsonContent)
            } catch (e: Exception) {
                Napier.e("Failed to read ${LIBRARIAN_JSON_FILENAME} from $contentPath: ${e.message}", tag = "MetadataRepo")
                null
            }
        }
    }

    /**
     * A missing library directory gives false without being created, while an existing
     * librarian.json is overwritten entirely.
     */
    override suspend fun writeMetadata(contentPath: String, metadata: LibrarianMetadata): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val libraryRoot = resolveDirectoryPath(contentPath)
                if (!libraryRoot.exists()) {
                    return@withContext false
                }

                val metadataFile = File(libraryRoot, LIBRARIAN_JSON_FILENAME)
                val jsonContent = LibrarianJsonSerializer.encodeMetadata(metadata)
                metadataFile.writeText(jsonContent)

                true
            } catch (e: Exception) {
                Napier.e("Failed to write ${LIBRARIAN_JSON_FILENAME} to $contentPath: ${e.message}", tag = "MetadataRepo")
                false
            }
        }
    }
    /**
     * Unlike readMetadata, this has no try block and also returns true when librarian.json is a
     * directory.
     */
    override suspend fun metadataExists(contentPath: String): Boolean {
        return withContext(Dispatchers.IO) {
            val libraryRoot = resolveDirectoryPath(contentPath)
            val metadataFile = File(libraryRoot, LIBRARIAN_JSON_FILENAME)
            metadataFile.exists()
        }
    }

    // Cache operations
    override suspend fun readCache(): LibraryCache {
        // A missing, unreadable or undecodable cache yields a fresh empty cache stamped with the
        // current time, without logging, so callers cannot tell it apart from a genuinely empty
        // cache.
        return withContext(Dispatchers.IO) {
            try {
                val cacheFile = cacheFile()
                if (!cacheFile.exists() || !cacheFile.isFile) {
                    return@withContext LibraryCache(emptyList(), System.currentTimeMillis(), 1)
                }
                LibrarianJsonSerializer.decodeCache(cacheFile.readText())
            } catch (e: Exception) {
                LibraryCache(emptyList(), System.currentTimeMillis(), 1)
            }
        }
    }

    /**
     * Overwrites the whole file; any exception during encoding or writing becomes false.
     */
    override suspend fun writeCache(cache: LibraryCache): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                cacheFile().writeText(LibrarianJsonSerializer.encodeCache(cache))
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    override suspend fun updateCacheEntry(entry: CachedBookEntry): Boolean {
        // The result is writeCache's boolean, so a failed write reports false even though the
        // merged list was built.
        return cacheMutex.withLock { withContext(Dispatchers.IO) {
            try {
                // Example: books [1 "B", 2 "A"] and entry 1 "C" give [2 "A"] after filtering, [2
                // "A", 1 "C"] after appending, and that order after sorting by title.
                val cache = readCache()
                // Drop any existing entries for this book, then append the new one
                val updatedBooks = cache.books.filter { it.bookId != entry.bookId } + entry
                
                // Books are re-sorted by title on every update, and lastRefreshedAt is refreshed.
                val updatedCache = cache.copy(
                    books = updatedBooks.sortedBy { it.title },
                    lastRefreshedAt = System.currentTimeMillis()
                )
                writeCache(updatedCache)
            } catch (e: Exception) {
                false
            }
        } }
    }

    override suspend fun removeCacheEntry(bookId: Int): Boolean {
        // Removing an id that is not cached still rewrites the file with a new lastRefreshedAt.
        return cacheMutex.withLock { withContext(Dispatchers.IO) {
            try {
                val cache = readCache()
                val updatedBooks = cache.books.filter { it.bookId != bookId }
                
                val updatedCache = cache.copy(
                    books = updatedBooks,
                    lastRefreshedAt = System.currentTimeMillis()
                )
                writeCache(updatedCache)
            } catch (e: Exception) {
                false
            }
        } }
    }

    /**
     * A cache file that does not exist counts as success.
     */
    override suspend fun clearCache(): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val cacheFile = cacheFile()
                if (cacheFile.exists() && !cacheFile.delete()) {
                    // A failed delete leaves the cache in place, so this returns false.
                    return@withContext false
                }
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    override suspend fun getLibrarianJsonModified(contentPath: String): Long? {
        return withContext(Dispatchers.IO) {
            try {
                val libraryRoot = resolveDirectoryPath(contentPath)
                val metadataFile = File(libraryRoot, LIBRARIAN_JSON_FILENAME)
                // Also returns a time when librarian.json is a directory; lastModified reports 0
                // when the time cannot be read, which becomes null.
                if (metadataFile.exists()) metadataFile.lastModified().takeIf { it > 0 } else null
            } catch (e: Exception) {
                null
            }
        }
    }
}
