package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; missing name or photo_url decode as null, a missing accepts_recommendations as false.
 */
@Serializable
data class CommunityPersonDto(
    val id: Int,
    val name: String? = null,
    @SerialName("photo_url")
    val photoUrl: String? = null,
    @SerialName("is_family")
    val isFamily: Boolean = false,
    @SerialName("accepts_recommendations")
    val acceptsRecommendations: Boolean = false,
)
