package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of a discovery shelf's books.
 */
@Serializable
data class ShelfBooksResponse(
    @SerialName("shelf_key") val shelfKey: String? = null,
    val title: String? = null,
    val data: List<BookDto> = emptyList(),
    val meta: PaginationMeta? = null,
)
