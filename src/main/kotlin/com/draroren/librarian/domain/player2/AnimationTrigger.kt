/*
 * Holds one animation trigger's settings as a kotlinx-serializable value, with defaults for every
 * field, grouped for keyframe, Lottie and image-sequence playback.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoded input may omit any key; keyframes and both file fields
 * then stay null.
 */
@Serializable
data class AnimationTrigger(
    val engine: String = "keyframes",

    // Keyframes mode
    val keyframes: List<AnimationKeyframe>? = null,
    val scale: Float = 1f,
    val translateX: Float = 0f,
    val translateY: Float = 0f,
    val rotation: Float = 0f,
    val alpha: Float = 1f,
    val duration: Long = 200L,
    val easing: String = "linear",
    val repeat: Int = 1,
    val repeatMode: String = "restart",

    // Lottie mode
    val lottieFile: String? = null,
    val lottieSpeed: Float = 1f,
    val lottieLoop: Boolean = false,

    // Image sequence mode
    val imageSequenceFile: String? = null,
    val imageSequenceLoop: Boolean = false,
)
