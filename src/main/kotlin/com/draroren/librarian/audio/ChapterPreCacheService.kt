package com.draroren.librarian.audio

import com.draroren.librarian.domain.model.Book

/**
 * Caches chapter data for books and keeps a set of processed books until it is cleared.
 */
interface ChapterPreCacheService {
    /**
     * Pre-caches chapter data for the given books.
     */
    fun preCacheChaptersForBooks(books: List<Book>)
    
    /**
     * Clears the set of processed books.
     */
    fun clearProcessedBooks()
}

/**
 * The desktop build ignores platformContext and always returns the desktop implementation.
 */
fun createChapterPreCacheService(platformContext: Any?): ChapterPreCacheService =
    DesktopChapterPreCacheService()
