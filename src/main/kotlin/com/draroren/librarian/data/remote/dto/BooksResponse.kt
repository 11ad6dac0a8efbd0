/*
 * Decodes a book list whose books may arrive under "data" or "books" and whose paging may arrive
 * under "meta" or "pagination", exposing one merged view of each.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BooksResponse(
    @SerialName("data")
    val books: List<BookDto>? = null,

    @SerialName("books")
    val enhancedBooks: List<BookDto>? = null,

    @SerialName("meta")
    val meta: PaginationMeta? = null,

    @SerialName("pagination")
    val pagination: PaginationDto? = null
) {
    // Computed properties to handle both formats
    val allBooks: List<BookDto>
        get() = books ?: enhancedBooks ?: emptyList()

    /**
     * Uses meta's total first, then pagination's total, then 0.
     */
    val totalBooks: Int
        get() = meta?.total ?: pagination?.total ?: 0

    /**
     * Defaults to 1, not 0, so a response without paging info reads as one page.
     */
    val lastPage: Int
        get() = meta?.lastPage ?: pagination?.totalPages ?: 1
}
