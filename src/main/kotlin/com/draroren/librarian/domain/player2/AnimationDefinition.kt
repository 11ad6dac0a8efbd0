package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * Defines animations for press, release, show, hide, state change and idle events.
 * All fields are optional.
 */
@Serializable
data class AnimationDefinition(
    val onPress: AnimationTrigger? = null,
    val onRelease: AnimationTrigger? = null,
    val onShow: AnimationTrigger? = null,
    val onHide: AnimationTrigger? = null,

    /** Animations keyed by state name */
    val onStateChange: Map<String, AnimationTrigger>? = null,

    /** Animation for the idle state */
    val idle: AnimationTrigger? = null
)
