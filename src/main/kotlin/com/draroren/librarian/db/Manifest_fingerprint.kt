package com.draroren.librarian.db

/**
 * Per-book manifest fingerprint: the manifest revision and when it was captured.
 */
data class Manifest_fingerprint(
    val book_id: Long,
    val manifest_revision: String?,
    val captured_at: Long
)
