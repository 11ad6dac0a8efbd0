package com.draroren.librarian.domain.ui

/**
 * Typed view of the player's title bar settings.
 */
data class TitleBarConfiguration(
    val showBookTitle: Boolean,
    val scrollLongTitles: Boolean,
    val buttons: List<TitleBarButton>,
)
