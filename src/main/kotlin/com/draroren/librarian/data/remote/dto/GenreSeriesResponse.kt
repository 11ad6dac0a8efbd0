package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `GenreSeriesResponse` — `{ genre, data: [GenreSeriesItem], meta }`. */
@Serializable
data class GenreSeriesResponse(
    @SerialName("genre") val genre: GenreRefDto,
    @SerialName("data") val data: List<GenreSeriesItemDto> = emptyList(),
    @SerialName("meta") val meta: PaginationMeta? = null,
)
