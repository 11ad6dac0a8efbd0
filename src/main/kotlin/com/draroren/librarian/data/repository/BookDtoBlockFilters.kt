/*
 * Removes books that match a block list from several kinds of book responses. isBookDtoBlocked
 * decides for one book: it normalizes the book's id, first author, first series and tags, then
 * tests them against every blocked entity. Each withBlockedRemoved extension returns a copy of its
 * response whose book lists keep only the books that test false.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.BooksResponse
import com.draroren.librarian.data.remote.dto.DiscoveryShelfDto
import com.draroren.librarian.data.remote.dto.GenreBooksResponse
import com.draroren.librarian.data.remote.dto.SeriesBooksResponse
import com.draroren.librarian.data.remote.dto.ShelfBooksResponse
import com.draroren.librarian.domain.model.BlockedEntity
import com.draroren.librarian.domain.model.BlockedEntityType

/**
 * Takes the first non-null tag list rather than merging them, so an empty direct list hides the
 * later sources.
 */
private fun BookDto.tagsList(): List<String> =
    directUserTags ?: directTags ?: userData?.tags ?: emptyList()

/**
 * Returns true if the given book matches any blocked entity from the given list.
 */
fun isBookDtoBlocked(dto: BookDto, blocked: List<BlockedEntity>): Boolean {
    if (blocked.isEmpty()) return false
    val bookIdStr = dto.id.toString()
    // Names are trimmed and lowercased, and only the first author and series count, so blocked
    // names must be stored lowercase to match.
    val authorNorm = dto.authorsList?.firstOrNull()?.trim()?.lowercase()
    val seriesNorm = dto.firstSeries?.name?.trim()?.lowercase()
    val bookTags = dto.tagsList().map { it.trim().lowercase() }.toSet()

    return blocked.any { entity ->
        when (entity.type) {
            BlockedEntityType.BOOK -> entity.value == bookIdStr
            // && binds before ||, so a matching refId or a matching normalized name is each enough
            // on its own.
            BlockedEntityType.AUTHOR -> dto.authorId != null && entity.refId == dto.authorId || entity.value == authorNorm
            BlockedEntityType.SERIES -> dto.seriesId != null && entity.refId == dto.seriesId || entity.value == seriesNorm
            BlockedEntityType.TAG -> entity.value in bookTags
        }
    }
}

/**
 * Filters books from a list that match any blocked entity.
 */
internal fun BooksResponse.withBlockedRemoved(blocked: List<BlockedEntity>): BooksResponse {
    // Returns this unchanged when nothing is blocked; the other variants always copy.
    if (blocked.isEmpty()) return this
    return copy(
        books = books?.filterNot { isBookDtoBlocked(it, blocked) },
        enhancedBooks = enhancedBooks?.filterNot { isBookDtoBlocked(it, blocked) }
    )
}

internal fun DiscoveryShelfDto.withBlockedRemoved(blocked: List<BlockedEntity>): DiscoveryShelfDto {
    return copy(books = books.filterNot { isBookDtoBlocked(it, blocked) })
}

internal fun ShelfBooksResponse.withBlockedRemoved(blocked: List<BlockedEntity>): ShelfBooksResponse {
    return copy(data = data.filterNot { isBookDtoBlocked(it, blocked) })
}

internal fun GenreBooksResponse.withBlockedRemoved(blocked: List<BlockedEntity>): GenreBooksResponse {
    return copy(data = data.filterNot { isBookDtoBlocked(it, blocked) })
}

internal fun SeriesBooksResponse.withBlockedRemoved(blocked: List<BlockedEntity>): SeriesBooksResponse {
    return copy(data = data.filterNot { isBookDtoBlocked(it, blocked) })
}
