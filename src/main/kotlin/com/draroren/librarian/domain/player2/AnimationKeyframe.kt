package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * One keyframe of a keyframes animation; [at] is the 0..1 position in the animation. Null fields
 * read as identity.
 */
@Serializable
data class AnimationKeyframe(
    val at: Float,
    val scale: Float? = null,
    val translateX: Float? = null,
    val translateY: Float? = null,
    val rotation: Float? = null,
    val alpha: Float? = null,
    val easing: String? = null,
)
