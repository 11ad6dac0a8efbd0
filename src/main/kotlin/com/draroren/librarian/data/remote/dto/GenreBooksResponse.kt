/*
 * Decoded book listing for a genre; an absent data key gives an empty list, and an absent meta key
 * gives null.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if the genre key is absent, because genre has no default value.
 */
@Serializable
data class GenreBooksResponse(
    @SerialName("genre")
    val genre: GenreRefDto,
    @SerialName("data")
    val data: List<BookDto> = emptyList(),
    @SerialName("meta")
    val meta: PaginationMeta? = null
)
