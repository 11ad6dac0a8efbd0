package com.draroren.librarian.domain.integrity

/** One file entry of a book's manifest fingerprint. */
data class ManifestFingerprintFile(
    val filename: String,
    val size: Long,
    val checksum: String?
)
