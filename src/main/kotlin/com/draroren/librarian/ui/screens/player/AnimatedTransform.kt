/*
 * Immutable value bundling scale, translation, rotation and alpha, whose defaults leave content
 * unchanged.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.Immutable

@Immutable
data class AnimatedTransform(
    val scale: Float = 1f,
    val translateX: Float = 0f,
    val translateY: Float = 0f,
    val rotation: Float = 0f,
    val alpha: Float = 1f,
)
