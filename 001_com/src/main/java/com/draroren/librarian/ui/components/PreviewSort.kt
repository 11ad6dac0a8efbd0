package com.draroren.librarian.ui.components

/**
 * Private to this file; label holds the user-facing text for each option.
 */
private enum class PreviewSort(val label: String) {
    RECENT("Recently Added"),
    ALPHA("Title A-Z"),
}
