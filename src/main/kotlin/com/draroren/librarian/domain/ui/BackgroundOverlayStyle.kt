package com.draroren.librarian.domain.ui

/**
 * Available background color overlay styles.
 */
enum class BackgroundOverlayStyle {
    /**
     * Declaration order sets each entry's ordinal, so reordering changes those values.
     */
    NONE,
    PARTIAL_OPACITY_WHITE,
    PARTIAL_OPACITY_BLACK,
    TINTED_BUTTONS_TEXT,
    CUSTOM_COLOR,
}
