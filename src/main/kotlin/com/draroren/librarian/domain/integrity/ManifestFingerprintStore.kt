package com.draroren.librarian.domain.integrity

/**
 * Durable store of the last-observed manifest fingerprint for each book.
 */
interface ManifestFingerprintStore {
    /**
     * Null means no fingerprint is recorded for this book.
     */
    suspend fun load(bookId: Int): ManifestFingerprint?
    suspend fun save(bookId: Int, fingerprint: ManifestFingerprint)
}
