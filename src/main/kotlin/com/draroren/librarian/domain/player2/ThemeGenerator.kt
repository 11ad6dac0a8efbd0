/*
 * Builds a dark or light counterpart of a ColorTheme by copying it with a fixed name and
 * description and inverting only its structural colors. Both directions run the same inversion and
 * differ only in the darkModeOverride flag they set. Because each channel maps to 255 minus
 * itself, inverting twice restores the original channel values, though in uppercase with a "#"
 * prefix.
 */
package com.draroren.librarian.domain.player2

object ThemeGenerator {

    /**
     * Derives dark variant from a light theme.
     * - Structural colors: inverted (dark bg ↔ light text, etc.)
     * - Other colors: preserved
     * - name set to "Dark"
     */
    fun deriveDark(light: ColorTheme): ColorTheme {
        val c = light.colors
        return light.copy(
            themeName = "Dark",
            description = "Auto-generated dark variant",
            colors = invertStructural(c, isDark = true)
        )
    }

    /**
     * Derives light variant from a dark theme.
     */
    fun deriveLight(dark: ColorTheme): ColorTheme {
        val c = dark.colors
        return dark.copy(
            themeName = "Light",
            description = "Auto-generated light variant",
            colors = invertStructural(c, isDark = false)
        )
    }

    /**
     * The border color is optional, so a null border stays null rather than being inverted.
     */
    private fun invertStructural(colors: ThemeColors, isDark: Boolean): ThemeColors {
        return colors.copy(
            background = invertHex(colors.background),
            surface = invertHex(colors.surface),
            text = invertHex(colors.text),
            timeText = invertHex(colors.timeText),
            progressInactive = invertHex(colors.progressInactive),
            borderColor = colors.borderColor?.let { invertHex(it) },
            darkModeOverride = isDark
            // All other colors are kept as they are
        )
    }

    /**
     * Channels are read as two-digit pairs in RRGGBB or AARRGGBB order; for example, "#1A2B3C"
     * becomes "#E5D4C3". The result always carries a "#" even when the input had none.
     */
    private fun invertHex(hex: String): String {
        val clean = hex.removePrefix("#")
        return when (clean.length) {
            6 -> {
                val r = clean.substring(0, 2)
                val g = clean.substring(2, 4)
                val b = clean.substring(4, 6)
                "#${invertComponent(r)}${invertComponent(g)}${invertComponent(b)}"
            }
            // Alpha is copied through unchanged so that transparency survives the inversion.
            8 -> {
                val a = clean.substring(0, 2)
                val r = clean.substring(2, 4)
                val g = clean.substring(4, 6)
                val b = clean.substring(6, 8)
                "#$a${invertComponent(r)}${invertComponent(g)}${invertComponent(b)}"
            }
            else -> hex // Can't invert unparseable values
        }
    }

    private fun invertComponent(hex: String): String {
        // A pair that is not valid hex is returned as it is, not replaced by a fallback.
        val value = hex.toIntOrNull(16) ?: return hex
        // Padding keeps two digits for small results: "F0" (240) gives 15, which is written "0F".
        return (255 - value).toString(16).padStart(2, '0').uppercase()
    }
}
