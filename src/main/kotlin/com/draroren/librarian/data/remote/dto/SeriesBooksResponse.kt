/*
 * Holds one page of books from a series, with the series reference, its genres and optional
 * pagination metadata.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * If genres, data or meta are missing from the payload, decoding gives empty lists and null.
 */
@Serializable
data class SeriesBooksResponse(
    val series: SeriesRefDto,
    val genres: List<GenreRefDto> = emptyList(),
    val data: List<BookDto> = emptyList(),
    val meta: PaginationMeta? = null,
)
