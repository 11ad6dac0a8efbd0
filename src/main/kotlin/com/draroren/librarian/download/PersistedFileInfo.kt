/*
 * Holds one persisted file's name, size, type and download URL for serialization.
 */
package com.draroren.librarian.download

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept input that omits cdnUrl or checksum.
 */
@Serializable
internal data class PersistedFileInfo(
  val filename: String,
  val size: Long,
  val type: String,
  val downloadUrl: String,
  val cdnUrl: String? = null,
  val checksum: String? = null,
)
