/*
 * Presentation-side palette choices; LibrarianTheme maps each domain palette entry one-to-one onto
 * these constants.
 */
package com.draroren.librarian.ui.theme

enum class ColorPalette {
    DEFAULT,
    OCEAN,
    FOREST,
    SUNSET,
    NIGHT,
    LAVENDER,
    CHERRY,
    PLAYER_RED,
    MONOCHROME,
    CUSTOM,       // User-defined palette
    SKIN_DEFAULTS,
    LIGHT_BLUE,
    DARK_BLUE,
    GOLDEN_HOUR,
    FOREST_MIST,
    STANDARD,
    INVERSE
}
