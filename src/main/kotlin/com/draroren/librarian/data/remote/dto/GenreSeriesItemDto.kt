/*
 * Serializable item holding an id and name plus a book count, cover URLs and author names.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing book_count_in_genre, cover_urls or authors keys decode to 0 or empty lists instead of
 * failing.
 */
@Serializable
data class GenreSeriesItemDto(
    val id: Int,
    val name: String,
    @SerialName("book_count_in_genre") val bookCountInGenre: Int = 0,
    @SerialName("cover_urls") val coverUrls: List<String> = emptyList(),
    @SerialName("authors") val authors: List<String> = emptyList(),
)
