/*
 * Holds one skin gallery entry decoded with kotlinx.serialization, mapping camelCase and
 * snake_case keys onto one set of properties that covers ownership, permission, pricing and
 * rule-count data.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from the input. The rest, even nullable ones such as
 * author, must appear under default Json settings, though they may be null. The rating value uses
 * the averageRating key and goes through FlexibleDoubleSerializer.
 */
@Serializable
data class GallerySkin(
    val id: Int,
    val name: String,
    val author: String?,
    val version: String,
    val description: String?,
    val previewUrl: String?,
    val downloadUrl: String?,
    @Serializable(with = FlexibleDoubleSerializer::class) @SerialName("averageRating") val rating: Double,
    val downloadCount: Int,
    val ratingCount: Int = 0,
    val galleryApproved: Boolean = true,
    val landscapePreviewUrl: String? = null,
    val drivePreviewUrl: String? = null,
    val createdAt: String,
    @SerialName("owner_id") val ownerId: String? = null,
    @SerialName("is_public") val isPublic: Boolean = true,
    @SerialName("forked_from") val forkedFrom: String? = null,
    @SerialName("is_owner") val isOwner: Boolean = false,
    @SerialName("can_edit") val canEdit: Boolean = false,
    @SerialName("can_delete") val canDelete: Boolean = false,
    @SerialName("fork_count") val forkCount: Int = 0,
    val priceCents: Int? = null,
    val currency: String? = null,
    val availability: String? = null,
    val ruleCount: Int = 0,
)
