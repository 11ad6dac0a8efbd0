/*
 * Gathers Compose's built-in font families into one object as named constants.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.ui.text.font.FontFamily

object StandardFonts {
	val SERIF = FontFamily.Serif
	val SANS_SERIF = FontFamily.SansSerif
	val MONOSPACE = FontFamily.Monospace
	val CURSIVE = FontFamily.Cursive
	val DEFAULT = FontFamily.Default
}
