package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/** Canvas size, aspect ratio and floating menu position. */
@Serializable
data class DimensionConfig(
    val width: Int,
    val height: Int,
    val aspectRatio: String = "free",
    val floatingMenuX: Int? = null,
    val floatingMenuY: Int? = null,
)
