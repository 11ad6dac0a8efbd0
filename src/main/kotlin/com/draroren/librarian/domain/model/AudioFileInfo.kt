/*
 * Carries one audio file's name, path, duration in milliseconds, size in bytes and optional tags
 * as plain data.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, sourceDir may be missing from decoded input and then defaults to
 * null.
 */
@Serializable
data class AudioFileInfo(
    val name: String,
    val path: String,
    val durationMs: Long,
    val sizeBytes: Long,
    val trackNumber: Int?,
    val format: String?,
    val sourceDir: String? = null
)
