/*
 * Decodes a pivot object's series_number field as a nullable string.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeriesPivot(
    @SerialName("series_number") val seriesNumber: String?
)
