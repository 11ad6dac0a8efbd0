/*
 * Stores a download's optional revision and its per-file entries; the planner keys those files by
 * filename.
 */
package com.draroren.librarian.domain.integrity

data class ManifestFingerprint(
    val revision: String?,
    val files: List<ManifestFingerprintFile>,
)
