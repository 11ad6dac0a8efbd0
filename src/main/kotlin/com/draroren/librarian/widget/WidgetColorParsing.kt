package com.draroren.librarian.widget

import com.draroren.librarian.domain.player2.BuiltInThemes
import com.draroren.librarian.domain.player2.ThemeColors
import com.draroren.librarian.domain.settings.ColorPalette

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses the widget's primary / on-primary colors out of the [settingsJson] blob.
 *
 * The widget's own settings live under the root-level `widgetSettings` object;
 * `themePreference` is read from the root.
 *
 * Fallback chain:
 * 1. `colorSource == "PALETTE"` → the configured palette's `primary` (from
 *    `BuiltInThemes.fromColorPalette(...)`) plus a contrasting text color.
 *    Unknown, `SKIN_DEFAULTS` and `CUSTOM` palettes resolve to `DEFAULT`.
 * 2. `themePreference` absent or `SYSTEM` → the skin variant for the effective
 *    dark mode (`skinDarkPrimaryHex/OnPrimaryHex` or
 *    `skinLightPrimaryHex/OnPrimaryHex`), if both are valid.
 * 3. `skinPrimaryHex` / `skinOnPrimaryHex`, if both are valid.
 * 4. The `DEFAULT` palette's `primary` plus a contrasting text color.
 *
 * A missing or unparseable blob simply falls through to the default.
 * Each returned hex is `#RRGGBB` or `#AARRGGBB`.
 */
fun extractWidgetColorHex(
    settingsJson: String?,
    isSystemDark: Boolean = false,
): Pair<String, String> {
    // A malformed blob or a non-object root yields null here, so every later lookup falls through
    // to the default.
    val settings = runCatching { settingsJson?.let { Json.parseToJsonElement(it).jsonObject } }.getOrNull()
    // A widgetSettings value that is not an object would throw from jsonObject; it becomes null
    // instead.
    val widget = runCatching { settings?.get("widgetSettings")?.jsonObject }.getOrNull()
    val source =
        widget
            ?.get("colorSource")
            ?.jsonPrimitive
            ?.content
    val themePreference = settings?.get("themePreference")?.jsonPrimitive?.content
    // Only an explicit LIGHT or DARK overrides the system flag; SYSTEM, absent or anything else
    // follows isSystemDark.
    val isDark =
        when (themePreference) {
            "LIGHT" -> false
            "DARK" -> true
            else -> isSystemDark
        }
    // A palette source wins even when valid skin colors are stored.
    if (source == "PALETTE") {
        // Matching is exact against enum names, unlike the case-insensitive resolvePaletteBasics.
        val palette =
            widget
                ?.get("palette")
                ?.jsonPrimitive
                ?.content
                ?.let { name -> ColorPalette.entries.find { it.name == name } }
                ?.takeIf { it != ColorPalette.SKIN_DEFAULTS && it != ColorPalette.CUSTOM }
                ?: ColorPalette.DEFAULT
        val colors = BuiltInThemes.fromColorPalette(palette, isDark).colors
        return colors.primary to contrastingText(colors.primary)
    }
    // With an explicit LIGHT or DARK preference the variant pair is skipped and only the direct
    // pair is tried.
    if (themePreference == null || themePreference == "SYSTEM") {
        val skinPrefix = if (isDark) "skinDark" else "skinLight"
        val skinPrimary =
            widget
                ?.get("${skinPrefix}PrimaryHex")
                ?.jsonPrimitive
                ?.content
                ?.takeIf(::isValidHexColor)
        val skinOnPrimary =
            widget
                ?.get("${skinPrefix}OnPrimaryHex")
                ?.jsonPrimitive
                ?.content
                ?.takeIf(::isValidHexColor)
        // Both colors must be valid, so primary and text never come from different sources.
        if (skinPrimary != null && skinOnPrimary != null) return skinPrimary to skinOnPrimary
    }

    val directPrimary =
        widget
            ?.get("skinPrimaryHex")
            ?.jsonPrimitive
            ?.content
            ?.takeIf(::isValidHexColor)
    val directOnPrimary =
        widget
            ?.get("skinOnPrimaryHex")
            ?.jsonPrimitive
            ?.content
            ?.takeIf(::isValidHexColor)
    if (directPrimary != null && directOnPrimary != null) return directPrimary to directOnPrimary

    val defaultColors = BuiltInThemes.fromColorPalette(ColorPalette.DEFAULT, isDark).colors
    return defaultColors.primary to contrastingText(defaultColors.primary)
}

/**
 * "#6750A4" and "#FF000000" pass; "#FFF" or "6750A4" fail.
 */
private fun isValidHexColor(value: String): Boolean = Regex("^#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?$").matches(value)

/**
 * Luminance above 0.5 gets opaque black text, otherwise opaque white.
 */
private fun contrastingText(primary: String): String =
    if (ThemeColors.calculateLuminance(primary) > 0.5f) "#FF000000" else "#FFFFFFFF"
