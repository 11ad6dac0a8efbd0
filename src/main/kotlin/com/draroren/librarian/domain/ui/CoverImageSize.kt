package com.draroren.librarian.domain.ui

/**
 * Available cover image sizes.
 */
enum class CoverImageSize {
    /**
     * Enum comparison uses ordinal, so here SMALL < NORMAL < LARGE < XLARGE.
     */
    SMALL,
    NORMAL,
    LARGE,
    XLARGE,
}
