/*
 * Immutable value holder for four hex color strings per palette.
 */
package com.draroren.librarian.widget

data class PaletteBasics(
    val primary: String,
    val onPrimary: String,
    val secondary: String,
    val onSecondary: String,
)
