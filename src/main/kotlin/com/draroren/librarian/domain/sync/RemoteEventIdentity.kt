/*
 * Builds a key for matching remote listening events to books, and fills a missing title and author
 * into event metadata.
 */
package com.draroren.librarian.domain.sync

import com.draroren.librarian.data.remote.dto.ListeningEventDto
import com.draroren.librarian.domain.model.EventMetadata

fun remoteBookKey(dto: ListeningEventDto): String {
    // Library book id
    if (dto.bookId != 0) return "id:${dto.bookId}"

    // Title/author fallback
    val title = dto.bookTitle ?: dto.metadata.fallbackTitle
    if (title != null) {
        val author = dto.bookAuthor ?: dto.metadata.fallbackAuthor
        // Lowercasing makes titles that differ only in case match; a missing author leaves an
        // empty part, e.g. "title:dune|".
        return "title:${title.lowercase()}|${author?.lowercase().orEmpty()}"
    }

    // Last resort: file path
    return "path:${dto.bookPath ?: dto.metadata.bookPath.orEmpty()}"
}

/**
 * Fills only when no fallback title exists yet, and keeps any fallback author already set.
 */
fun EventMetadata.withBookIdentity(title: String?, author: String?): EventMetadata =
    if (fallbackTitle == null && title != null) copy(
        fallbackTitle = title,
        fallbackAuthor = fallbackAuthor ?: author,
    ) else this
