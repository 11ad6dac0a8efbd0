package com.draroren.librarian.ui.theme

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Light-mode defaults.
 * Dark-mode defaults.
 */
private val LightExtendedColors = ExtendedColors(
    success = Color(0xFF2E7D32),
    onSuccess = Color(0xFFFFFFFF),
)

/**
 * Dark variant inverts the light pairing: a pale success fill with dark onSuccess content, where
 * light uses dark green under white.
 */
private val DarkExtendedColors = ExtendedColors(
    success = Color(0xFF81C995),
    onSuccess = Color(0xFF1B5E20),
)

/**
 * CompositionLocal for extended colors. Defaults to light-mode values;
 * [LibrarianTheme] provides the dark or light variant based on the
 * resolved theme mode.
 */
val LocalExtendedColors = compositionLocalOf { LightExtendedColors }

/**
 * Return the [ExtendedColors] variant for the given mode.
 * Called internally by [LibrarianTheme].
 */
fun extendedColorsFor(isDark: Boolean): ExtendedColors =
    if (isDark) DarkExtendedColors else LightExtendedColors
