package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/** DriveMode unlock bubble placement and size. */
@Serializable
data class DriveModeConfig(
    val unlockBubbleOffsetX: Int = 0,
    val unlockBubbleOffsetY: Int = 120,
    val unlockBubbleSize: Int = 144,
)
