package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.DiscoveryShelfDto
import com.draroren.librarian.data.remote.dto.GenreBooksResponse
import com.draroren.librarian.data.remote.dto.ShelfBooksResponse
import kotlinx.coroutines.flow.first

class BookRepositoryImpl(
    private val bookApi: BookApi,
    private val blockRepository: BlockRepository,
) : BookRepository {

    // Discovery shelf listing with blocked books removed from every shelf.
    // `perPage` is passed through to the backend.
    override suspend fun getDiscoveryShelves(perPage: Int): List<DiscoveryShelfDto> {
        // Takes one snapshot of the block list: first() waits for its first emission and then
        // stops collecting, so a block added during the request does not affect this result.
        val blocked = blockRepository.observeBlocked().first()
        // getOrThrow rethrows a failed call to the caller instead of returning an empty listing.
        return bookApi.getDiscoveryShelves(perPage).getOrThrow().map { it.withBlockedRemoved(blocked) }
    }

    // Asks the server to regenerate discovery shelves.
    override suspend fun refreshDiscoveryShelves() = bookApi.refreshDiscoveryShelves()

    // Asks the server to stop showing the given shelf.
    override suspend fun dismissDiscoveryShelf(shelfKey: String) =
        bookApi.dismissDiscoveryShelf(shelfKey)

    /**
     * Blocked books are removed after the server has paged, so a page can hold fewer than perPage
     * books.
     */
    override suspend fun getShelfBooks(
        shelfKey: String,
        page: Int,
        perPage: Int,
    ): ShelfBooksResponse {
        val blocked = blockRepository.observeBlocked().first()
        return bookApi.getShelfBooks(shelfKey, page, perPage).getOrThrow().withBlockedRemoved(blocked)
    }

    // Same as getShelfBooks, but restricts the shelf's books to those
    // matching `tagSpecs`.
    override suspend fun getShelfBooksWithTags(
        shelfKey: String,
        page: Int,
        perPage: Int,
        tagSpecs: List<String>,
    ): ShelfBooksResponse {
        val blocked = blockRepository.observeBlocked().first()
        return bookApi.getShelfBooks(shelfKey, page, perPage, tagSpecs).getOrThrow().withBlockedRemoved(blocked)
    }

    // Returns null when the server has no book or the picked book is blocked.
    override suspend fun getSurpriseBook(): BookDto? {
        val blocked = blockRepository.observeBlocked().first()
        val dto = bookApi.getSurpriseBook().getOrThrow()
        // A blocked pick is not retried, so the caller gets null just as when the server has no
        // book.
        return if (dto != null && !isBookDtoBlocked(dto, blocked)) dto else null
    }

    // Paginated genre listing with blocked books removed.
    override suspend fun getGenreBooks(genre: String, sort: String, page: Int, perPage: Int): GenreBooksResponse {
        val blocked = blockRepository.observeBlocked().first()
        return bookApi.getGenreBooks(genre, sort, page, perPage).getOrThrow().withBlockedRemoved(blocked)
    }

}
