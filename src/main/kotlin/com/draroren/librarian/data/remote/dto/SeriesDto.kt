package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing is_favorite, cover_urls or year decode as false, empty and null; other absent fields fail decoding.
 */
@Serializable
data class SeriesDto(
    val id: Int,
    val name: String,
    @SerialName("book_count") val bookCount: Int,
    @SerialName("book_count_by_author") val bookCountByAuthor: Int,
    val authors: List<String>,
    @SerialName("is_favorite") val isFavorite: Boolean = false,
    @SerialName("cover_urls") val coverUrls: List<String> = emptyList(),
    val year: Int? = null
)
