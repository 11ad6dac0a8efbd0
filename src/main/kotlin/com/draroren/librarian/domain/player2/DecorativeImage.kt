/*
 * Serializable settings for one decorative image: path, placement, offsets, optional size and
 * tint, and alpha.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * Only path and position are required in serialized input; omitted fields take their defaults.
 */
@Serializable
data class DecorativeImage(
    val path: String,
    val position: String,
    val offsetX: Int = 0,
    val offsetY: Int = 0,
    val width: Int? = null,
    val height: Int? = null,
    val tint: String? = null,
    val alpha: Float = 1f,
)
