package com.draroren.librarian.ui.screens.browse.genre

/** The tabs shown in the genre detail screen. */
internal enum class GenreDetailTab(val label: String) {
    /**
     * Declaration order fixes each tab's ordinal and its place in entries.
     */
    BOOKS("Books"),
    SERIES("Series"),
    AUTHORS("Authors"),
}
