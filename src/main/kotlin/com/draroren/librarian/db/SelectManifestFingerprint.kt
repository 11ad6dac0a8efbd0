/*
 * Pairs a manifest_revision, which may be null, with its non-null captured_at value.
 */
package com.draroren.librarian.db

data class SelectManifestFingerprint(
  val manifest_revision: String?,
  val captured_at: Long
)
