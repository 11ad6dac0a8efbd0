/*
 * Holds a list of SeriesDto entries with their PaginationDto, decoded by kotlinx.serialization
 * from the JSON keys "series" and "pagination".
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeriesResponse(
    @SerialName("series")
    val series: List<SeriesDto>,
    @SerialName("pagination")
    val pagination: PaginationDto
)
