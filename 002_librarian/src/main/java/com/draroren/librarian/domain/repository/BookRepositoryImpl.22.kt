package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.dto.HistoryResponse
import com.draroren.librarian.domain.model.Book
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonBuilder

class BookRepositoryImpl(
    private val database: BookDatabase,
    private val remoteRepository: com.draroren.librarian.data.repository.BookRepository?
) : BookRepository {
    /**
     * Get reading history from backend API
     */
    override suspend fun getReadingHistory(groupBy: String, year: Int?, limit: Int): HistoryResponse? = withContext(Dispatchers.Default) {
        // Yields null when no remote repository was supplied, so callers must handle a missing
        // history.
        remoteRepository?.getReadingHistory(groupBy, year, limit)
    }
    
    /**
     * Get distinct author names
     */
    override suspend fun getDistinctAuthors(): List<String> = withContext(Dispatchers.Default) {
        database.getDistinctAuthors()
    }

    /**
     * Get distinct narrator names
     */
    override suspend fun getDistinctNarrators(): List<String> = withContext(Dispatchers.Default) {
        database.getDistinctNarrators()
    }

    /**
     * Get distinct series names
     */
    override suspend fun getDistinctSeries(): List<String> = withContext(Dispatchers.Default) {
        database.getDistinctSeries()
    }
    
    /**
     * Get distinct genre names from the cached genres
     */
    override suspend fun getDistinctGenres(): List<String> = withContext(Dispatchers.Default) {
        // Blank names are dropped; sorting is case-sensitive, so "Zed" precedes "abe".
        database.getCachedGenres().map { it.name }.filter { it.isNotBlank() }.sorted()
    }
    
    // Rebases a relative cover path onto baseUrl; URLs and absolute paths are returned unchanged.
    private fun buildCoverPath(coverUrl: String?, contentUrl: String, baseUrl: String): String? {
        if (coverUrl.isNullOrBlank()) return null
        
        // Branch order matters: if contentUrl itself starts with "/", matching covers return
        // unchanged at the "/" branch and are never rebased.
        return when {
            coverUrl.startsWith("content://") -> coverUrl
            coverUrl.startsWith("file://") -> coverUrl
            coverUrl.startsWith("http://") -> coverUrl
            coverUrl.startsWith("https://") -> coverUrl
            coverUrl.startsWith("/") -> coverUrl
            // Subfolders after the prefix are kept: contentUrl "c" and cover "c/a/b.jpg" give
            // "$baseUrl/a/b.jpg".
            coverUrl.startsWith(contentUrl + "/") -> {
                val path = coverUrl.removePrefix(contentUrl + "/")
                "$baseUrl/$path"
            }
            // A bare file name is appended as is; any other relative path keeps only its last
            // segment, so "x/y/c.jpg" becomes "$baseUrl/c.jpg".
            !coverUrl.contains('/') -> "$baseUrl/$coverUrl"
            else -> "$baseUrl/${coverUrl.substringAfterLast('/')}"
        }
    }
    
    private fun JsonBuilder.configureProgressJson() {
         prettyPrint = true
        encodeDefaults = true
        ignoreUnknownKeys = true
    }
    
    private fun describeBook(book: Book): String =
        "[id=${book.id}, title='${book.title}', author='${book.author}', contentPath='${book.contentPath}', isDownloaded=${book.isDownloaded}]"
    
    companion object {
    }
}
