package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * Background gradient: "linear" or "radial", colour stops as hex ARGB strings, angle in degrees.
 */
@Serializable
data class GradientDefinition(
    val type: String = "linear",
    val colors: List<String> = emptyList(),
    val angle: Float = 0f,
)
