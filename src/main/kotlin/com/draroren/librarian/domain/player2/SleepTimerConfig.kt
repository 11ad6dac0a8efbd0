package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * Sleep timer configuration settings
 */
@Serializable
data class SleepTimerConfig(
    val bubbleEnabled: Boolean = true,
    val bubbleInitialX: Int? = null,
    val bubbleInitialY: Int? = null,
    // Landscape-specific position (portrait uses bubbleInitialX/Y)
    val bubbleLandscapeInitialX: Int? = null,
    val bubbleLandscapeInitialY: Int? = null,
    
    // Bubble aesthetic customization
    val bubbleBackgroundColor: String? = null,
    val bubbleTextColor: String? = null,
    val bubbleFontSize: Int? = null,
    val bubbleCornerRadius: Int? = null,
    val bubblePadding: Int? = null,
    val bubbleShadowColor: String? = null,
    val bubbleShadowRadius: Int? = null
)
