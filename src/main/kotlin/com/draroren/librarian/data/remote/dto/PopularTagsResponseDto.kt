/*
 * Decodes a JSON object's tags array into a list of strings, which is empty when the field is
 * absent.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PopularTagsResponseDto(
    @SerialName("tags") val tags: List<String> = emptyList(),
)
