/*
 * Maps a weight string to a Compose FontWeight, accepting numeric values and names.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.ui.text.font.FontWeight

object FontWeightMapping {
    fun getFontWeight(weight: String?): FontWeight {
        // The input is lowercased first, so "Bold" and "BOLD" both map to Bold. Null, "450" and
        // any unlisted name fall back to Normal.
        return when (weight?.lowercase()) {
            "100", "thin" -> FontWeight.Thin
            "200", "extra-light", "ultralight" -> FontWeight.ExtraLight
            "300", "light" -> FontWeight.Light
            "400", "regular", "normal" -> FontWeight.Normal
            "500", "medium" -> FontWeight.Medium
            "600", "semi-bold", "semibold" -> FontWeight.SemiBold
            "700", "bold" -> FontWeight.Bold
            "800", "extra-bold", "extrabold" -> FontWeight.ExtraBold
            "900", "heavy", "black" -> FontWeight.Black
            else -> FontWeight.Normal
        }
    }
}
