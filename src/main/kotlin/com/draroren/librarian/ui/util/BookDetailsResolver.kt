/*
 * Maps a book to a repository id through a chain of fallbacks. resolveBookIdForDetails tries the
 * book's id, then its content path, and returns null when neither resolves.
 * resolvePlayableBookIdForNavigation looks for a downloaded local copy with a non-blank path. It
 * matches by id, path, apiId, then normalized title and author, and otherwise returns the given
 * id.
 */
package com.draroren.librarian.ui.util

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository

suspend fun resolveBookIdForDetails(
    playbackBook: Book?,
    bookRepository: BookRepository,
): Int? {
    val candidate = playbackBook ?: return null
    // Ids of zero or below skip the id lookup and go straight to the path.
    if (candidate.id > 0) {
        val byId = bookRepository.getBook(candidate.id).getOrNull()
        if (byId != null) return candidate.id
    }

    val path = candidate.contentPath?.takeIf { it.isNotBlank() } ?: return null
    val byPath = bookRepository.getBookByPath(path).getOrNull() ?: return null
    return byPath.id
}

suspend fun resolvePlayableBookIdForNavigation(
    book: Book,
    bookRepository: BookRepository,
): Int? {
    val byId = bookRepository.getBook(book.id).getOrNull()
    if (byId.isPlayableLocalBook()) return byId?.id ?: book.id

    val path = book.contentPath?.takeIf { it.isNotBlank() }
    if (path != null) {
        val byPath = bookRepository.getBookByPath(path).getOrNull()
        if (byPath.isPlayableLocalBook()) return byPath?.id ?: book.id
    }

    val localBooks = bookRepository.getLocalBooks().getOrNull().orEmpty()
    // Local copies whose apiId equals the requested book's own id are tried before those matching
    // its apiId.
    localBooks.firstOrNull { it.isPlayableLocalBook() && it.apiId == book.id }?.let { return it.id }
    book.apiId?.let { apiId ->
        localBooks.firstOrNull { it.isPlayableLocalBook() && it.apiId == apiId }?.let { return it.id }
    }

    val requestedKey = playbackMatchKey(book)
    localBooks.firstOrNull {
        it.isPlayableLocalBook() && playbackMatchKey(it) == requestedKey
    }?.let { return it.id }

    // When no playable local copy is found, the original id is returned unchanged.
    return book.id
}

private fun Book?.isPlayableLocalBook(): Boolean {
    return this?.isDownloaded == true && !contentPath.isNullOrBlank()
}

private fun playbackMatchKey(book: Book): String {
    // For title "  The   Hobbit " and author "Tolkien", the key is "the hobbit|tolkien"; a null
    // field becomes an empty part.
    return "${normalizedPlaybackKey(book.title)}|${normalizedPlaybackKey(book.author)}"
}

private fun normalizedPlaybackKey(value: String?): String {
    return value.orEmpty().trim().lowercase().replace(Regex("\\s+"), " ")
}
