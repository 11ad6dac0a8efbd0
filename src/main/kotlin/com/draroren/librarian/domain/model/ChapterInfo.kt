/*
 * Serializable chapter record with index, title, millisecond start and duration, and nullable file
 * index.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ChapterInfo(
    val index: Int,
    val title: String,
    val startTimeMs: Long,
    val durationMs: Long,
    val fileIndex: Int?
)
