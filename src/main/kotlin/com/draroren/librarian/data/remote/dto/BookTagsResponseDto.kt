/*
 * Carries one book's identifying fields and its tags, split into system, per-group and user lists.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the payload decode to null or an empty list
 * instead of failing.
 */
@Serializable
data class BookTagsResponseDto(
    val bookId: Int? = null,
    val title: String? = null,
    val author: String? = null,
    val system: List<String> = emptyList(),
    val groups: List<GroupTagsDto> = emptyList(),
    val user: List<String> = emptyList()
)
