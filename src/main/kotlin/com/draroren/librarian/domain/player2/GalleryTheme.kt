/*
 * Models one gallery theme for kotlinx.serialization, reading and writing downloadCount and
 * createdAt under the snake_case keys download_count and created_at.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * author and description are the only properties that accept null.
 */
@Serializable
data class GalleryTheme(
    val id: String,
    val name: String,
    val author: String?,
    val description: String?,
    val colors: ThemeColors,
    val rating: Double,
    @SerialName("download_count")
    val downloadCount: Int,
    @SerialName("created_at")
    val createdAt: Long
)
