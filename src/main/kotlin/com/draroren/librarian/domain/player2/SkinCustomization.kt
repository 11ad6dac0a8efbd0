package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * Represents a single visual customization for the avatar skin.
 * @param type The category of the skin.
 * @param value An identifier for the selected customization.
 * @param imageUrl An optional URL to an image asset.
 */
@Serializable
data class SkinCustomization(
    val id: String,
    val type: String,
    val value: String?,
    val imageUrl: String?,
    val visibility: String = "private",
    val author: String? = null
)
