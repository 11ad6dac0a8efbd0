package com.draroren.librarian.domain.local

/**
 * Implementations that keep no cache can rely on the default clearCache.
 */
interface LocalScanner {
    /** Drops any cached scan state; does nothing by default. */
    fun clearCache() {}
}
