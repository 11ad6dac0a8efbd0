/*
 * Describes one file entry by filename and size, with an optional checksum.
 */
package com.draroren.librarian.db

data class SelectManifestFingerprintFiles(
  val filename: String,
  val size: Long,
  val checksum: String?
)
