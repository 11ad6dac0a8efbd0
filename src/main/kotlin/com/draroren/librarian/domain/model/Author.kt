/*
 * Serializable author record whose biography and image may be null; favorite and sample titles
 * default when missing.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Author(
    val id: Int,
    val name: String,
    val biography: String?,
    val bookCount: Int,
    val imageUrl: String?,
    val isFavorite: Boolean = false,
    val sampleBookTitles: List<String> = emptyList()
)
