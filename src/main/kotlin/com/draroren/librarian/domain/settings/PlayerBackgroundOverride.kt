/*
 * Serializable record pairing a mode string with optional color, gradient or image values; image
 * tuning defaults to opacity 1, blur radius 0, lighten-darken 0.
 */
package com.draroren.librarian.domain.settings

import com.draroren.librarian.domain.player2.GradientDefinition
import kotlinx.serialization.Serializable

@Serializable
data class PlayerBackgroundOverride(
    val mode: String,
    val color: String? = null,
    val gradient: GradientDefinition? = null,
    val image: String? = null,
    val imageOpacity: Float = 1f,
    val imageBackgroundColor: String? = null,
    val imageBlurRadius: Int = 0,
    val imageLightenDarken: Float = 0f,
)
