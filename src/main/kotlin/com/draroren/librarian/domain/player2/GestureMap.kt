package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * Per-gesture action in the player UI. Every entry is optional.
 */
@Serializable
data class GestureMap(
    val tap: String? = null,
    val doubleTap: String? = null,
    val longPress: String? = null,
    val swipeLeft: String? = null,
    val swipeRight: String? = null,
    val swipeUp: String? = null,
    val swipeDown: String? = null,
)
