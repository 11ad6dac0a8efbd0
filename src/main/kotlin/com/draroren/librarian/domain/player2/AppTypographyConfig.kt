/*
 * Serializable typography settings; font family and size scale each default to null when absent.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

@Serializable
data class AppTypographyConfig(
    val fontFamily: String? = null,
    val fontSizeScale: Float? = null
)
