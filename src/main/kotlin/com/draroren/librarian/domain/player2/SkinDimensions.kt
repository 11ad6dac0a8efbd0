package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * PLAYER2 Skin Dimensions Configuration
 *
 * Defines per-orientation dimensions for PLAYER2 skins, with optional
 * overrides for drive mode.
 */
@Serializable
data class SkinDimensions(
    val portrait: DimensionConfig = DimensionConfig(width = 360, height = 640),
    val landscape: DimensionConfig = DimensionConfig(width = 640, height = 360),
    // Optional overrides for the drive component
    val drivePortrait: DimensionConfig? = null,
    val driveLandscape: DimensionConfig? = null,
)
