package com.draroren.librarian.domain.ui

/**
 * Identifiers for title bar buttons.
 */
enum class TitleBarButton {
    /**
     * entries lists buttons in this declaration order; reordering changes that sequence.
     */
    SPEED_SELECTOR,
    SLEEP_TIMER,
    BOOKMARKS,
    CHAPTER_SELECTOR,
    HISTORY,
    SETTINGS,
}
