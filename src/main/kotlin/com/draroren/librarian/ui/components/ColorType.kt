package com.draroren.librarian.ui.components

/** Which colour of a custom palette the palette editor is editing. */
enum class ColorType { LIGHT_PRIMARY, LIGHT_SECONDARY, LIGHT_BACKGROUND, DARK_PRIMARY, DARK_SECONDARY, DARK_BACKGROUND }
