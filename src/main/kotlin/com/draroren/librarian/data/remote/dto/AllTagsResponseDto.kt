/*
 * Serializable tag list reply; a missing tags field decodes to an empty list.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AllTagsResponseDto(
    @SerialName("tags")
    val tags: List<TagCountDto> = emptyList()
)
