/*
 * Serializable genre record with a book count and nullable description and icon URL.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Genre(
    val id: Int,
    val name: String,
    val description: String?,
    val bookCount: Int,
    val iconUrl: String?
)
