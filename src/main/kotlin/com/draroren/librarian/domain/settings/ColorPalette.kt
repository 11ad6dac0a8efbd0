/*
 * Serializable palette choice; kotlinx serialization stores each constant by its name, except
 * SKIN_DEFAULTS, so renaming any other constant stops previously saved values from decoding.
 */
package com.draroren.librarian.domain.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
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

    CUSTOM,

    LIGHT_BLUE,
    DARK_BLUE,
    GOLDEN_HOUR,
    FOREST_MIST,

    STANDARD,
    INVERSE,

    // Serialized as "THEME_DEFAULTS"
    @SerialName("THEME_DEFAULTS") SKIN_DEFAULTS
}
