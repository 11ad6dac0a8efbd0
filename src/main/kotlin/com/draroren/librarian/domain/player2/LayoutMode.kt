package com.draroren.librarian.domain.player2

/** The layout variants a skin manifest holds. */
enum class LayoutMode {
    PORTRAIT,
    LANDSCAPE,
    DRIVE_PORTRAIT,
    DRIVE_LANDSCAPE,
}
