package com.draroren.librarian.domain.ui

/**
 * Navigation menu visibility in portrait orientation.
 */
enum class PortraitNavVisibility {
    /**
     * Adding a third state breaks exhaustive when expressions lacking else.
     */
    SHOW,
    HIDDEN,
}
