package com.draroren.librarian.domain.metadata

/**
 * Tags and properties read from one audio file; fields the file does not carry are null.
 */
data class AudioMetadata(
    val durationMs: Long,
    val title: String?,
    val artist: String?,
    val album: String?,
    val year: Int?,
    val narrator: String?,
    val hasEmbeddedCover: Boolean,
    val embeddedCoverBytes: ByteArray?,
    val embeddedChaptersJson: String?,
    val format: String?,
)
