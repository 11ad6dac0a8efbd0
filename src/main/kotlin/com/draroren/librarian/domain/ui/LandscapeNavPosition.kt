package com.draroren.librarian.domain.ui

/**
 * Navigation menu position in landscape orientation.
 */
enum class LandscapeNavPosition {
    /**
     * valueOf matches these exact names, so renaming changes which strings resolve.
     */
    LEFT,
    RIGHT,
    BOTTOM,
    HIDDEN,
}
