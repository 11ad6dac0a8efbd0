package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * Text glow configuration.
 *
 * @property color glow color, or null when none is set.
 * @property blurRadius blur radius of the glow.
 * @property opacity alpha applied to the glow.
 * @property intensity strength multiplier of the glow.
 */
@Serializable
data class TextGlowConfig(
    val enabled: Boolean = true,
    val color: String? = null,
    val blurRadius: Float = 6f,
    val opacity: Float = 0.55f,
    val intensity: Float = 3f,
)
