/*
 * Serializable record of one book recommendation, carrying nested sender, recipient, group and
 * book objects plus the recipient's seen, dismissed, reaction and reply state.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills any absent key from its default, so only id and bookId must be
 * present; a missing audienceType becomes "user" and other missing fields become null.
 */
@Serializable
data class CommunityRecommendationDto(
    val id: Int,
    val bookId: Int,
    val message: String? = null,
    val audienceType: String = "user",
    val startPositionMs: Long? = null,
    val createdAt: String? = null,
    val seenAt: String? = null,
    val dismissedAt: String? = null,
    val acknowledgedAt: String? = null,
    val reaction: String? = null,
    val reply: String? = null,
    val respondedAt: String? = null,
    val sender: RecommendationPersonDto? = null,
    val group: RecommendationGroupDto? = null,
    val book: RecommendationBookDto? = null,
    val recipient: RecommendationPersonDto? = null,
    val recipientProgress: String? = null,
)
