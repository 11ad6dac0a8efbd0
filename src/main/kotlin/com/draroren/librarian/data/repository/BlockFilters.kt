@file:JvmName("BlockRepositoryKt")

package com.draroren.librarian.data.repository

import com.draroren.librarian.domain.model.BlockedEntity
import com.draroren.librarian.domain.model.BlockedEntityType
import com.draroren.librarian.domain.model.Book

/**
 * Single source of truth for "is this book blocked?".
 *
 * Matching rules (OR across all blocked entries):
 *   BOOK   → blocked.value == book.id.toString()
 *   AUTHOR → (book.authorId != null && blocked.refId == book.authorId)  ← ID-based
 *           || blocked.value == book.author (lowercased, trimmed)        ← name fallback
 *   SERIES → (book.seriesId != null && blocked.refId == book.seriesId)
 *           || blocked.value == book.series (lowercased, trimmed)
 *   TAG    → blocked.value in book.allTags (lowercased, trimmed)
 */
fun isBlocked(book: Book, blocked: List<BlockedEntity>): Boolean {
    // Returning early skips building the tag set when nothing is blocked.
    if (blocked.isEmpty()) return false
    val bookIdStr = book.id.toString()
    // Only the book side is normalized, so stored blocked values must already be trimmed and
    // lowercased or they never match.
    val authorName = book.author?.trim()?.lowercase()
    val seriesName = book.series?.trim()?.lowercase()
    // Duplicate tags collapse after normalizing, and each TAG entry gets a set lookup.
    val tags: Set<String> = book.allTags.map { it.trim().lowercase() }.toSet()

    // The null guards stop a name-only block with a null refId from matching every book that lacks
    // an id.
    return blocked.any { b ->
        when (b.type) {
            // BOOK: always a direct ID match
            BlockedEntityType.BOOK   -> b.value == bookIdStr
            // AUTHOR: primary = authorId; fallback = name
            BlockedEntityType.AUTHOR ->
                (book.authorId    != null && b.refId == book.authorId) ||
                b.value == authorName
            // SERIES: primary = seriesId; fallback = name
            BlockedEntityType.SERIES ->
                (book.seriesId    != null && b.refId == book.seriesId) ||
                b.value == seriesName
            // TAG: name-only
            BlockedEntityType.TAG    -> b.value in tags
        }
    }
}

/**
 * Returns [books] with all blocked items removed.
 * Returns [books] unchanged when [blocked] is empty.
 */
fun filterBlocked(
    books: List<Book>,
    blocked: List<BlockedEntity>,
): List<Book> {
    // Returns the same list instance when nothing is blocked, not a copy.
    if (blocked.isEmpty()) return books
    return books.filterNot { isBlocked(it, blocked) }
}
