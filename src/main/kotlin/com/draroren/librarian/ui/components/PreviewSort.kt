package com.draroren.librarian.ui.components

/**
 * Sort options of the SortButton preview; label holds the user-facing text for each option.
 */
internal enum class PreviewSort(val label: String) {
    RECENT("Recently Added"),
    ALPHA("Title A-Z"),
}
