/*
 * Holds one author record decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With default Json settings, nullable fields without defaults must still be present; missing
 * is_favorite becomes false and missing sample_book_titles becomes null.
 */
@Serializable
data class AuthorDto(
    val id: Int,
    val name: String,
    val biography: String?,
    @SerialName("book_count") val bookCount: Int?,
    @SerialName("book_count_in_genre") val bookCountInGenre: Int?,
    @SerialName("image_url") val imageUrl: String?,
    val genres: List<String>?,
    @SerialName("is_favorite") val isFavorite: Boolean = false,
    @SerialName("sample_book_titles") val sampleBookTitles: List<String>? = null,
)
