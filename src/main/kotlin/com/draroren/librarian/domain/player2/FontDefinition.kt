package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * Font definition for custom fonts in a skin.
 * 
 * @property id Unique identifier referenced by elements in the skin
 * @property path Path to the font file relative to skin root (e.g., "fonts/Roboto.ttf")
 * @property family Font family name (e.g., "Roboto", "Open Sans")
 */
@Serializable
data class FontDefinition(
    val id: String,          // e.g., "main-text"
    val path: String,        // e.g., "fonts/Roboto.ttf"
    val family: String       // e.g., "Roboto"
)
