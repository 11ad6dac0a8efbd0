/*
 * Serializable response body that wraps one required recommendation object, which has no default
 * value.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateRecommendationResponseDto(
    val recommendation: CommunityRecommendationDto,
)
