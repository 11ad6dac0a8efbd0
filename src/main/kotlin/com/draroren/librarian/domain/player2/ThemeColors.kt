/*
 * Stores a player theme's colors as hex strings and decides whether the theme counts as dark,
 * using darkModeOverride when set and otherwise the background's relative luminance from the
 * companion helpers.
 */
package com.draroren.librarian.domain.player2

import kotlin.math.pow
import kotlinx.serialization.Serializable

@Serializable
data class ThemeColors(
    val primary: String = "#2196F3",
    val background: String = "#FFFFFF",
    val surface: String = "#FFFFFF",
    val text: String = "#000000",
    val accent: String = "#2196F3",
    val secondaryText: String? = null,
    val progressActive: String = "#2196F3",
    val progressInactive: String = "#BDBDBD",
    val timeText: String = "#212121",
    val buttonTint: String? = null,
    val controlButtons: String? = null,
    val borderColor: String? = null,
    val overlayColor: String? = null,
    val backgroundImage: String? = null,
    val backgroundGradient: GradientDefinition? = null,
    val darkModeOverride: Boolean? = null
) {
    fun isDark(): Boolean {
        // Luminance runs from 0 to 1, so the default white background gives 1.0 and is treated as
        // light.
        return darkModeOverride ?: (calculateLuminance(background) < 0.5f)
    }
    
    companion object {
        fun calculateLuminance(hexColor: String): Float {
            val hex = hexColor.removePrefix("#")
            val colorHex = when (hex.length) {
                6 -> hex
                // An 8-digit value is read as ARGB, so "#80FF0000" keeps "FF0000".
                8 -> hex.substring(2) // Remove alpha channel
                else -> return 0.5f // Default to medium luminance for invalid colors
            }
            
            return try {
                // Each pair of hex digits is scaled to 0..1, e.g. "80" gives 128/255 ≈ 0.502.
                val r = colorHex.substring(0, 2).toInt(16) / 255.0f
                val g = colorHex.substring(2, 4).toInt(16) / 255.0f
                val b = colorHex.substring(4, 6).toInt(16) / 255.0f
                
                // Relative luminance of the sRGB color
                0.2126f * linearize(r) + 0.7152f * linearize(g) + 0.0722f * linearize(b)
            } catch (e: Exception) {
                // Non-hex digits make toInt throw, which lands here.
                0.5f // Default to medium luminance for parsing errors
            }
        }
        
        private fun linearize(c: Float): Float {
            // Small channel values scale linearly, larger ones are gamma-expanded: 0.502 becomes
            // (0.557/1.055)^2.4 ≈ 0.216.
            return if (c <= 0.03928f) {
                c / 12.92f
            } else {
                ((c + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
            }
        }
    }
}
