/*
 * Deserializes a series entry whose number arrives either inside a pivot or as top-level
 * series_number.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BookSeriesDto(
    val id: Int? = null,
    val name: String? = null,
    @SerialName("series_number") val directSeriesNumber: String? = null,
    val pivot: SeriesPivot? = null,
) {
    /**
     * The pivot's number takes precedence, and the direct one is used only when that is null.
     */
    val seriesNumber: String?
        get() = pivot?.seriesNumber ?: directSeriesNumber
}
