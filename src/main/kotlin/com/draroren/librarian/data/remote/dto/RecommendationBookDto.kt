/*
 * Book summary decoded by kotlinx.serialization, where only id is required and the other fields
 * fall back to null.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RecommendationBookDto(
    val id: Int,
    val title: String? = null,
    val coverImage: String? = null
)
