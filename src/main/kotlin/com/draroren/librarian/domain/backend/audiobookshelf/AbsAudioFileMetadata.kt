/*
 * Serializable filename and size pair; missing fields decode to an empty string and zero.
 */
package com.draroren.librarian.domain.backend.audiobookshelf

import kotlinx.serialization.Serializable

@Serializable
data class AbsAudioFileMetadata(
  val filename: String = "",
  val size: Long = 0L,
)
