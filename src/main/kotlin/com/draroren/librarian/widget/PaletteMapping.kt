/*
 * Turns a palette name into a PaletteBasics by exact string match against a fixed table, with no
 * parsing or validation of the hex values. The result is a fresh value on each call, so callers
 * share no state.
 */
package com.draroren.librarian.widget

/**
 * Maps a palette name (case-insensitive) to its four-color palette basics
 * ([PaletteBasics.primary], [PaletteBasics.onPrimary], [PaletteBasics.secondary],
 * [PaletteBasics.onSecondary]) as hex strings.
 *
 * A null or unknown [paletteName] resolves to the `DEFAULT` palette, never an error.
 */
fun resolvePaletteBasics(paletteName: String?): PaletteBasics {
    // Kotlin's uppercase() is locale-invariant, so "ocean" becomes "OCEAN" and matches on any
    // device; whitespace is not trimmed, so " ocean" falls to else. Null maps straight to the
    // DEFAULT branch.
    val palette = paletteName?.uppercase() ?: "DEFAULT"
    // The on-colors are written as eight-digit #AARRGGBB and the fills as six-digit #RRGGBB. The
    // else branch repeats the DEFAULT values, so editing one without the other makes unknown names
    // differ from DEFAULT.
    return when (palette) {
        "DEFAULT" -> PaletteBasics(
            primary = "#6750A4",
            onPrimary = "#FFFFFFFF",
            secondary = "#625B71",
            onSecondary = "#FFFFFFFF",
        )
        "SUNSET" -> PaletteBasics(
            primary = "#FF7043",
            onPrimary = "#FF000000",
            secondary = "#F57C00",
            onSecondary = "#FF000000",
        )
        "MONOCHROME" -> PaletteBasics(
            primary = "#424242",
            onPrimary = "#FFFFFFFF",
            secondary = "#9E9E9E",
            onSecondary = "#FF000000",
        )
        "LAVENDER" -> PaletteBasics(
            primary = "#7E57C2",
            onPrimary = "#FFFFFFFF",
            secondary = "#9575CD",
            onSecondary = "#FF000000",
        )
        "NIGHT" -> PaletteBasics(
            primary = "#121212",
            onPrimary = "#FFFFFFFF",
            secondary = "#373737",
            onSecondary = "#FFFFFFFF",
        )
        "OCEAN" -> PaletteBasics(
            primary = "#006494",
            onPrimary = "#FFFFFFFF",
            secondary = "#247BA0",
            onSecondary = "#FFFFFFFF",
        )
        "CHERRY" -> PaletteBasics(
            primary = "#C2185B",
            onPrimary = "#FFFFFFFF",
            secondary = "#E91E63",
            onSecondary = "#FFFFFFFF",
        )
        "FOREST" -> PaletteBasics(
            primary = "#2E7D32",
            onPrimary = "#FFFFFFFF",
            secondary = "#558B2F",
            onSecondary = "#FFFFFFFF",
        )
        else -> PaletteBasics(
            primary = "#6750A4",
            onPrimary = "#FFFFFFFF",
            secondary = "#625B71",
            onSecondary = "#FFFFFFFF",
        )
    }
}
