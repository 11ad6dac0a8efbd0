package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/** How the jump lock shows on locked buttons and the progress slider, and how long to hold to unlock. */
@Serializable
data class JumpLockConfig(
    val unlockHoldMs: Long = 2000L,
    val buttonLockedStyle: String = "corner-icon",
    val buttonLockedOverlayAlpha: Float = 0.5f,
    val buttonLockedRotateDegrees: Float = 0f,
    val sliderLockedStyle: String = "dim-progress",
)
