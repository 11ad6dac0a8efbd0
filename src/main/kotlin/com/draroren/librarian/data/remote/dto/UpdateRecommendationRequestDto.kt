/*
 * Serializable request body whose four fields all default to null, so a caller can supply any
 * subset of them.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateRecommendationRequestDto(
    val seen: Boolean? = null,
    val dismissed: Boolean? = null,
    val reaction: String? = null,
    val reply: String? = null,
)
