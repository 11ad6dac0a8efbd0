package com.draroren.librarian.domain.ui

/**
 * Available cover image display modes.
 */
enum class CoverImageMode {
    /**
     * Adding a mode breaks exhaustive when expressions on this enum lacking else.
     */
    HIDDEN,
    NORMAL,
    FULL_BACKGROUND,
}
