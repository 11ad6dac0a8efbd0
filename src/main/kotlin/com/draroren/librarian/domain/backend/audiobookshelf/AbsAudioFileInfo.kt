/*
 * Serializable audio file record in which only ino is required; absent fields decode to zero or
 * null.
 */
package com.draroren.librarian.domain.backend.audiobookshelf

import kotlinx.serialization.Serializable

@Serializable
data class AbsAudioFileInfo(
  val ino: String,
  val index: Int = 0,
  val duration: Double = 0.0,
  val metadata: AbsAudioFileMetadata? = null,
)
