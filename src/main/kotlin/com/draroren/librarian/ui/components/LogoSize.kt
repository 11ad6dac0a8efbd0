package com.draroren.librarian.ui.components

/**
 * Available logo size variants
 */
enum class LogoSize {
    /**
     * Declared smallest to largest.
     */
    Small,
    Medium,
    Large,
    ExtraLarge
}
