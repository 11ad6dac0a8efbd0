/*
 * Carries one book's millisecond position, optional chapter, path and fallback title and author,
 * stamped with a time.
 */
package com.draroren.librarian.domain.sync

data class IngestRemoteEventsBookProgress(
    val apiBookId: Int,
    val positionMs: Long,
    val chapterIndex: Int?,
    val bookPath: String?,
    val fallbackTitle: String?,
    val fallbackAuthor: String?,
    val timestampMs: Long,
)
