package com.draroren.librarian.domain.player2

/**
 * Indicates which of the nine anchor points the overlay is pinned to.
 */
enum class AnchorPosition {
    TOP_LEFT,
    TOP_CENTER,
    TOP_RIGHT,
    CENTER_LEFT,
    CENTER,
    CENTER_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_CENTER,
    BOTTOM_RIGHT;

    companion object {
        /**
         * Parse from string representation (snake_case or kebab-case).
         */
        fun fromString(value: String): AnchorPosition {
            // Case and hyphens are normalised first, so "Top-Right" and "top_right" both map to
            // TOP_RIGHT; any unrecognised value returns TOP_LEFT rather than throwing as valueOf
            // would.
            return when (value.lowercase().replace("-", "_")) {
                "top_left" -> TOP_LEFT
                "top_center" -> TOP_CENTER
                "top_right" -> TOP_RIGHT
                "center_left" -> CENTER_LEFT
                "center" -> CENTER
                "center_right" -> CENTER_RIGHT
                "bottom_left" -> BOTTOM_LEFT
                "bottom_center" -> BOTTOM_CENTER
                "bottom_right" -> BOTTOM_RIGHT
                else -> TOP_LEFT // Default fallback
            }
        }
    }
}
