/*
 * Holds one file's name, size and optional checksum for a book.
 */
package com.draroren.librarian.db

data class Manifest_fingerprint_file(
    val book_id: Long,
    val filename: String,
    val size: Long,
    val checksum: String?
)
