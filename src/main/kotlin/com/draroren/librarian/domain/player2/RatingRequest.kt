package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * review defaults to null, so the key may be omitted when decoding.
 */
@Serializable
data class RatingRequest(
    val rating: Int,
    val review: String? = null // Optional text review field
)
