package com.draroren.librarian.domain.ui

import kotlinx.serialization.Serializable

/**
 * Custom color scheme configuration.
 * All values stored as ARGB hex strings (e.g., "#FF2196F3").
 */
@Serializable
data class CustomColorTheme(
    val primaryColorHex: String = "#FF2196F3",
    val backgroundColorHex: String = "#FFFFFFFF",
    val textColorHex: String = "#FF000000",
    val buttonColorHex: String = "#FF757575",
    val accentColorHex: String = "#FF2196F3",
    val overlayColorHex: String = "#CCFFFFFF",
    val timeTextColorHex: String = "#FF212121",
)
