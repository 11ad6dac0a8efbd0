/*
 * Holds the built-in color themes and maps between them, the ColorPalette setting and a skin's own
 * colors. fromColorPalette picks a light or dark variant for each palette, and toColorPalette maps
 * some themes back, returning null for the rest. resolveEffectiveTheme is the outer entry point:
 * it prefers an active installed theme that maps to no palette when the skin permits color
 * override, and otherwise defers to resolveActiveTheme. resolveActiveTheme weighs the skin's
 * allowColorOverride flag against the palette and uses skinDefaultTheme to build a theme from the
 * skin's embedded themes or its default color map. The object holds only val properties, so no
 * call order is required.
 */
package com.draroren.librarian.domain.player2

import com.draroren.librarian.domain.settings.ColorPalette

/**
 * Every theme is a val built once when the object is initialized, and toColorPalette compares
 * incoming themes against these same values.
 */
object BuiltInThemes {

    // Core Theme Snapshots
    val LIGHT = ColorTheme(themeName = "Light", author = "Librarian", description = "Default light theme", colors = ThemeColors(primary = "#2196F3", background = "#FFFFFF", surface = "#FFFFFF", text = "#000000", accent = "#2196F3", progressActive = "#2196F3", progressInactive = "#E0E0E0", timeText = "#212121"))
    /**
     * LIGHT and DARK are the fallback themes for DEFAULT, STANDARD, INVERSE, CUSTOM and the blue
     * palettes. skinDefaultTheme also uses their colors to fill any key that a skin's default map
     * omits. Neither is listed by getAllThemes, and only DARK sets controlButtons.
     */
    val DARK = ColorTheme(themeName = "Dark", author = "Librarian", description = "Default dark theme", colors = ThemeColors(primary = "#2196F3", background = "#121212", surface = "#1E1E1E", text = "#FFFFFF", accent = "#64B5F6", progressActive = "#2196F3", progressInactive = "#424242", timeText = "#E0E0E0", controlButtons = "#FFFFFF"))

    /**
     * For the ocean, forest, sunset, purple and dashboard pairs, the plain name is the dark
     * variant and the _LIGHT name is the light one, and fromColorPalette chooses between them by
     * the system dark flag. The _LIGHT variants are absent from getAllThemes, so getThemeByName
     * cannot find them.
     */
    val OCEAN_BLUE = ColorTheme(themeName = "Ocean Blue", author = "Librarian", description = "Cool blue tones", colors = ThemeColors(primary = "#0277BD", background = "#000000", surface = "#1A237E", text = "#E1F5FE", accent = "#00BCD4", progressActive = "#0288D1", progressInactive = "#263238", timeText = "#B3E5FC"))
    val OCEAN_BLUE_LIGHT = ColorTheme(themeName = "Ocean Blue Light", author = "Librarian", description = "Cool blue tones (light)", colors = ThemeColors(primary = "#00ACC1", background = "#F0FDFF", surface = "#F0FDFF", text = "#001F25", accent = "#26A69A", progressActive = "#00ACC1", progressInactive = "#B2DFDB", timeText = "#001F25"))

    val FOREST_GREEN = ColorTheme(themeName = "Forest Green", author = "Librarian", description = "Natural green tones", colors = ThemeColors(primary = "#2E7D32", background = "#1B5E20", surface = "#33691E", text = "#E8F5E9", accent = "#66BB6A", progressActive = "#4CAF50", progressInactive = "#1B5E20", timeText = "#C8E6C9"))
    val FOREST_GREEN_LIGHT = ColorTheme(themeName = "Forest Green Light", author = "Librarian", description = "Natural green tones (light)", colors = ThemeColors(primary = "#2E7D32", background = "#F8FDF8", surface = "#F8FDF8", text = "#1B1F1B", accent = "#689F38", progressActive = "#2E7D32", progressInactive = "#DCEDC8", timeText = "#1B1F1B"))

    val SUNSET_ORANGE = ColorTheme(themeName = "Sunset Orange", author = "Librarian", description = "Warm sunset colors", colors = ThemeColors(primary = "#E64A19", background = "#BF360C", surface = "#D84315", text = "#FFF3E0", accent = "#FF9800", progressActive = "#FF5722", progressInactive = "#BF360C", timeText = "#FFE0B2"))
    val SUNSET_ORANGE_LIGHT = ColorTheme(themeName = "Sunset Orange Light", author = "Librarian", description = "Warm sunset colors (light)", colors = ThemeColors(primary = "#FF5722", background = "#FFF8F5", surface = "#FFF8F5", text = "#221A18", accent = "#FF9800", progressActive = "#FF5722", progressInactive = "#FFE0B2", timeText = "#221A18"))

    val MIDNIGHT_PURPLE = ColorTheme(themeName = "Midnight Purple", author = "Librarian", description = "Deep purple theme", colors = ThemeColors(primary = "#6A1B9A", background = "#311B92", surface = "#4A148C", text = "#F3E5F5", accent = "#AB47BC", progressActive = "#9C27B0", progressInactive = "#4A148C", timeText = "#E1BEE7"))
    val MIDNIGHT_PURPLE_LIGHT = ColorTheme(themeName = "Midnight Purple Light", author = "Librarian", description = "Deep purple theme (light)", colors = ThemeColors(primary = "#6A1B9A", background = "#FDF7FF", surface = "#FDF7FF", text = "#1D1A20", accent = "#8E24AA", progressActive = "#6A1B9A", progressInactive = "#F3E5F5", timeText = "#1D1A20"))

    /**
     * This theme and CRAYON_RAINBOW, RETRO_AMBER, NEON_CYBERPUNK, METRO_BLUE, VINYL_SEPIA and
     * MODERN_CORAL have no partner variant, and no ColorPalette entry leads to them. They are
     * reached only through getAllThemes or getThemeByName.
     */
    val CLASSIC_WINAMP = ColorTheme(themeName = "Classic Winamp", author = "Librarian", description = "Nostalgic Winamp colors", colors = ThemeColors(primary = "#00FF00", background = "#000000", surface = "#1A1A1A", text = "#00FF00", accent = "#00FF00", progressActive = "#00FF00", progressInactive = "#003300", timeText = "#00FF00"))
    val CRAYON_RAINBOW = ColorTheme(themeName = "Crayon Rainbow", author = "Librarian", description = "Bright, playful crayon colors", colors = ThemeColors(primary = "#FF6B6B", background = "#FFF9E3", surface = "#FFEB99", text = "#2C3E50", accent = "#4ECDC4", progressActive = "#FF6B6B", progressInactive = "#FFD93D", timeText = "#95E1D3", controlButtons = "#F38181"))
    val ELEGANT_ROSE = ColorTheme(themeName = "Elegant Rose", author = "Librarian", description = "Soft, feminine rose gold and blush tones", colors = ThemeColors(primary = "#C9A0DC", background = "#FFF5F7", surface = "#FFE5EC", text = "#5D4E6D", accent = "#E8B4BC", progressActive = "#D4A5A5", progressInactive = "#F8E8EE", timeText = "#9B6B9E", controlButtons = "#B695C0"))
    /**
     * The _DARK constants pair with a light base theme: ELEGANT_ROSE, ZEN_MINIMAL,
     * LAVENDER_DREAMS, FOREST_MIST and GOLDEN_HOUR are the light variants, which is why those
     * branches of fromColorPalette return the _DARK name when the flag is true.
     */
    val ELEGANT_ROSE_DARK = ColorTheme(themeName = "Elegant Rose Dark", author = "Librarian", description = "Soft, feminine rose gold and blush tones (dark)", colors = ThemeColors(primary = "#F48FB1", background = "#201A1B", surface = "#201A1B", text = "#ECE0E1", accent = "#F8BBD0", progressActive = "#F48FB1", progressInactive = "#7B1FA2", timeText = "#ECE0E1"))
    val RETRO_AMBER = ColorTheme(themeName = "Retro Amber", author = "Librarian", description = "Vintage cassette player amber display", colors = ThemeColors(primary = "#FF9500", background = "#2C2416", surface = "#3D3020", text = "#FFB84D", accent = "#FFA500", progressActive = "#FF9500", progressInactive = "#4A3F2A", timeText = "#FFCC80", controlButtons = "#FFA726"))
    val NEON_CYBERPUNK = ColorTheme(themeName = "Neon Cyberpunk", author = "Librarian", description = "Electric cyberpunk neon colors", colors = ThemeColors(primary = "#00FFF0", background = "#0A0E27", surface = "#1A1F3A", text = "#E0E7FF", accent = "#FF00FF", progressActive = "#00FFF0", progressInactive = "#2D1B69", timeText = "#00FFF0", controlButtons = "#B026FF"))
    val METRO_BLUE = ColorTheme(themeName = "Metro Blue", author = "Librarian", description = "Modern metro design language", colors = ThemeColors(primary = "#0078D4", background = "#F2F2F2", surface = "#FFFFFF", text = "#1F1F1F", accent = "#0078D4", progressActive = "#0078D4", progressInactive = "#D2D2D2", timeText = "#605E5C", controlButtons = "#106EBE"))
    val VINYL_SEPIA = ColorTheme(themeName = "Vinyl Sepia", author = "Librarian", description = "Warm vintage vinyl record tones", colors = ThemeColors(primary = "#8B4513", background = "#FFF8DC", surface = "#F5DEB3", text = "#3E2723", accent = "#D2691E", progressActive = "#8B4513", progressInactive = "#DEB887", timeText = "#5D4037", controlButtons = "#A0522D"))
    val ZEN_MINIMAL = ColorTheme(themeName = "Zen Minimal", author = "Librarian", description = "Ultra minimal monochrome", colors = ThemeColors(primary = "#212121", background = "#FAFAFA", surface = "#FFFFFF", text = "#424242", accent = "#616161", progressActive = "#212121", progressInactive = "#E0E0E0", timeText = "#757575", controlButtons = "#424242"))
    val ZEN_MINIMAL_DARK = ColorTheme(themeName = "Zen Minimal Dark", author = "Librarian", description = "Ultra minimal monochrome (dark)", colors = ThemeColors(primary = "#E0E0E0", background = "#000000", surface = "#000000", text = "#FFFFFF", accent = "#BDBDBD", progressActive = "#E0E0E0", progressInactive = "#616161", timeText = "#FFFFFF"))
    val DASHBOARD_RED = ColorTheme(themeName = "Dashboard Red", author = "Librarian", description = "Sports car dashboard inspired", colors = ThemeColors(primary = "#D32F2F", background = "#0D0D0D", surface = "#1A1A1A", text = "#FFFFFF", accent = "#F44336", progressActive = "#D32F2F", progressInactive = "#424242", timeText = "#FF5252", controlButtons = "#E53935"))
    val DASHBOARD_RED_LIGHT = ColorTheme(themeName = "Dashboard Red Light", author = "Librarian", description = "Sports car dashboard inspired (light)", colors = ThemeColors(primary = "#D32F2F", background = "#FFFBFE", surface = "#FFFBFE", text = "#201A1B", accent = "#C62828", progressActive = "#D32F2F", progressInactive = "#FFCDD2", timeText = "#201A1B"))
    val MODERN_CORAL = ColorTheme(themeName = "Modern Coral", author = "Librarian", description = "Contemporary coral and teal", colors = ThemeColors(primary = "#FF6F61", background = "#FFFFFF", surface = "#FFF5F4", text = "#2C3E50", accent = "#26A69A", progressActive = "#FF6F61", progressInactive = "#E0E0E0", timeText = "#607D8B", controlButtons = "#FF8A80"))
    val LAVENDER_DREAMS = ColorTheme(themeName = "Lavender Dreams", author = "Librarian", description = "Soft lavender and purple hues", colors = ThemeColors(primary = "#9575CD", background = "#F3E5F5", surface = "#EDE7F6", text = "#4A148C", accent = "#BA68C8", progressActive = "#9575CD", progressInactive = "#D1C4E9", timeText = "#7B1FA2", controlButtons = "#AB47BC"))
    val LAVENDER_DREAMS_DARK = ColorTheme(themeName = "Lavender Dreams Dark", author = "Librarian", description = "Soft lavender and purple hues (dark)", colors = ThemeColors(primary = "#CE93D8", background = "#1F1A1F", surface = "#1F1A1F", text = "#E8E0E8", accent = "#E1BEE7", progressActive = "#CE93D8", progressInactive = "#5D4037", timeText = "#E8E0E8"))
    val FOREST_MIST = ColorTheme(themeName = "Forest Mist", author = "Librarian", description = "Misty forest greens", colors = ThemeColors(primary = "#66BB6A", background = "#E8F5E9", surface = "#F1F8E9", text = "#1B5E20", accent = "#81C784", progressActive = "#66BB6A", progressInactive = "#C8E6C9", timeText = "#2E7D32", controlButtons = "#4CAF50"))
    val FOREST_MIST_DARK = ColorTheme(themeName = "Forest Mist Dark", author = "Librarian", description = "Misty forest greens (dark)", colors = ThemeColors(primary = "#66BB6A", background = "#1B1F1B", surface = "#1B1F1B", text = "#E1E8E1", accent = "#9CCC65", progressActive = "#66BB6A", progressInactive = "#558B2F", timeText = "#E1E8E1"))
    val GOLDEN_HOUR = ColorTheme(themeName = "Golden Hour", author = "Librarian", description = "Warm golden sunset tones", colors = ThemeColors(primary = "#FFB300", background = "#FFFDE7", surface = "#FFF9C4", text = "#F57F17", accent = "#FFCA28", progressActive = "#FFB300", progressInactive = "#FFF59D", timeText = "#F9A825", controlButtons = "#FFA726"))
    val GOLDEN_HOUR_DARK = ColorTheme(themeName = "Golden Hour Dark", author = "Librarian", description = "Warm golden sunset tones (dark)", colors = ThemeColors(primary = "#FF8A65", background = "#221A18", surface = "#221A18", text = "#EDE0DC", accent = "#FFB74D", progressActive = "#FF8A65", progressInactive = "#8F5500", timeText = "#EDE0DC"))

    /**
     * Builds a new list on each call holding 17 themes: the dark variants of the ocean, forest,
     * sunset, purple and dashboard pairs, the light bases of the rose, zen, lavender, mist and
     * golden pairs, and the unpaired themes. LIGHT, DARK and every _LIGHT or _DARK variant are
     * left out.
     */
    fun getAllThemes(): List<ColorTheme> = listOf(
        OCEAN_BLUE,
        FOREST_GREEN,
        SUNSET_ORANGE,
        MIDNIGHT_PURPLE,
        CLASSIC_WINAMP,
        CRAYON_RAINBOW,
        ELEGANT_ROSE,
        RETRO_AMBER,
        NEON_CYBERPUNK,
        METRO_BLUE,
        VINYL_SEPIA,
        ZEN_MINIMAL,
        DASHBOARD_RED,
        MODERN_CORAL,
        LAVENDER_DREAMS,
        FOREST_MIST,
        GOLDEN_HOUR
    )

    /**
     * Scans getAllThemes for the first case-insensitive match on themeName. So "ocean blue" finds
     * OCEAN_BLUE, while "Ocean Blue Light" or "Dark" returns null because those themes are not in
     * the list.
     */
    fun getThemeByName(name: String): ColorTheme? = getAllThemes().find { it.themeName.equals(name, ignoreCase = true) }

    /**
     * Maps each palette to a built-in theme, taking the dark variant when isSystemDarkTheme is
     * true; the flag defaults to true here but to false in resolveActiveTheme. For example, OCEAN
     * with false gives OCEAN_BLUE_LIGHT, and LAVENDER with true gives LAVENDER_DREAMS_DARK. The
     * when has no else branch, so each new ColorPalette entry needs a branch here before the code
     * compiles.
     */
    fun fromColorPalette(palette: ColorPalette, isSystemDarkTheme: Boolean = true): ColorTheme {
        return when (palette) {
            // DEFAULT, SKIN_DEFAULTS and STANDARD all resolve the same way. SKIN_DEFAULTS reaches
            // this method from resolveActiveTheme only after skinDefaultTheme returned null.
            ColorPalette.DEFAULT -> if (isSystemDarkTheme) DARK else LIGHT
            ColorPalette.SKIN_DEFAULTS -> if (isSystemDarkTheme) DARK else LIGHT
            ColorPalette.OCEAN -> if (isSystemDarkTheme) OCEAN_BLUE else OCEAN_BLUE_LIGHT
            ColorPalette.FOREST -> if (isSystemDarkTheme) FOREST_GREEN else FOREST_GREEN_LIGHT
            ColorPalette.SUNSET -> if (isSystemDarkTheme) SUNSET_ORANGE else SUNSET_ORANGE_LIGHT
            ColorPalette.NIGHT -> if (isSystemDarkTheme) MIDNIGHT_PURPLE else MIDNIGHT_PURPLE_LIGHT
            ColorPalette.LAVENDER -> if (isSystemDarkTheme) LAVENDER_DREAMS_DARK else LAVENDER_DREAMS
            ColorPalette.CHERRY -> if (isSystemDarkTheme) ELEGANT_ROSE_DARK else ELEGANT_ROSE
            ColorPalette.PLAYER_RED -> if (isSystemDarkTheme) DASHBOARD_RED else DASHBOARD_RED_LIGHT
            ColorPalette.MONOCHROME -> if (isSystemDarkTheme) ZEN_MINIMAL_DARK else ZEN_MINIMAL
            // CUSTOM, LIGHT_BLUE and DARK_BLUE ignore the system flag and always return the same
            // theme.
            ColorPalette.CUSTOM -> DARK // Fallback for custom palette
            ColorPalette.LIGHT_BLUE -> LIGHT
            ColorPalette.DARK_BLUE -> DARK
            ColorPalette.GOLDEN_HOUR -> if (isSystemDarkTheme) GOLDEN_HOUR_DARK else GOLDEN_HOUR
            ColorPalette.FOREST_MIST -> if (isSystemDarkTheme) FOREST_MIST_DARK else FOREST_MIST
            ColorPalette.STANDARD -> if (isSystemDarkTheme) DARK else LIGHT
            // INVERSE flips the flag: dark mode yields LIGHT and light mode yields DARK.
            ColorPalette.INVERSE -> if (isSystemDarkTheme) LIGHT else DARK
        }
    }

    /**
     * Maps a theme back to its palette by comparing it against twelve of this object's constants,
     * returning null for anything else. That includes OCEAN_BLUE_LIGHT, every other _LIGHT or
     * _DARK variant, and any installed theme equal to none of the twelve. resolveEffectiveTheme
     * treats that null as marking a custom theme. For paired themes the mapping does not always
     * round-trip: ZEN_MINIMAL gives MONOCHROME, yet MONOCHROME in dark mode resolves to
     * ZEN_MINIMAL_DARK.
     */
    fun toColorPalette(theme: ColorTheme): ColorPalette? {
        return when (theme) {
            // LIGHT and DARK map to LIGHT_BLUE and DARK_BLUE, whose branches in fromColorPalette
            // return them regardless of mode, so these two round-trip exactly.
            LIGHT -> ColorPalette.LIGHT_BLUE
            DARK -> ColorPalette.DARK_BLUE
            OCEAN_BLUE -> ColorPalette.OCEAN
            FOREST_GREEN -> ColorPalette.FOREST
            FOREST_MIST -> ColorPalette.FOREST_MIST
            SUNSET_ORANGE -> ColorPalette.SUNSET
            GOLDEN_HOUR -> ColorPalette.GOLDEN_HOUR
            MIDNIGHT_PURPLE -> ColorPalette.NIGHT
            LAVENDER_DREAMS -> ColorPalette.LAVENDER
            ELEGANT_ROSE -> ColorPalette.CHERRY
            DASHBOARD_RED -> ColorPalette.PLAYER_RED
            ZEN_MINIMAL -> ColorPalette.MONOCHROME
            else -> null
        }
    }

    /**
     * Resolve the active theme based on palette selection, skin settings, and color override.
     *
     * Resolution order:
     * 1. If allowColorOverride = false: Use skin defaults, falling back to the selected palette
     * 2. If allowColorOverride = true + SKIN_DEFAULTS: Use skin's color scheme
     * 3. If allowColorOverride = true + specific palette: Use user's selection
     *
     * @param palette User's selected color palette
     * @param skin Current skin manifest
     * @param isSystemDarkTheme Whether system is in dark mode (for light/dark palette selection)
     * @return Resolved ColorTheme to use for rendering
     */
    fun resolveActiveTheme(
        palette: ColorPalette,
        skin: SkinManifest,
        isSystemDarkTheme: Boolean = false
    ): ColorTheme {
        // If color override not allowed, always use skin defaults
        if (!skin.theme.allowColorOverride) {
            // With override off, skinDefaultTheme receives false and so judges light or dark by
            // background luminance. The palette is consulted only when the skin has no matching
            // embedded theme and an empty default color map.
            return skinDefaultTheme(skin, isSystemDarkTheme, skin.theme.allowColorOverride)
                ?: fromColorPalette(palette, isSystemDarkTheme)
        }
        
        // Handle SKIN_DEFAULTS palette specially
        if (palette == ColorPalette.SKIN_DEFAULTS) {
            // Here the override flag passed is true, so synthesized skin colors follow the system
            // mode. If the skin yields nothing, SKIN_DEFAULTS falls through to fromColorPalette,
            // which gives DARK or LIGHT by the system flag.
            skinDefaultTheme(skin, isSystemDarkTheme, skin.theme.allowColorOverride)?.let { return it }
        }

        // Otherwise, use the user's selected palette
        return fromColorPalette(palette, isSystemDarkTheme)
    }

    /**
     * Returns the active installed theme when it matches no built-in palette and the skin
     * allows color override; otherwise resolves the theme via [resolveActiveTheme].
     */
    fun resolveEffectiveTheme(
        palette: ColorPalette,
        skin: SkinManifest,
        isSystemDarkTheme: Boolean,
        installedThemes: List<InstalledTheme>
    ): ColorTheme {
        // Only the first active installed theme is checked. If it maps to a built-in palette it is
        // dropped, and any later active entry is not considered, so the result then comes from
        // resolveActiveTheme.
        val activeCustomTheme = installedThemes
            .firstOrNull { it.isActive }
            ?.takeIf { activeTheme -> toColorPalette(activeTheme.theme) == null }

        // An active custom theme wins only when the skin allows color override; otherwise
        // installed themes are ignored entirely.
        return if (activeCustomTheme != null && skin.theme.allowColorOverride) {
            activeCustomTheme.theme
        } else {
            // isSystemDarkTheme is passed explicitly, so resolveActiveTheme's default of false
            // does not apply on this path.
            resolveActiveTheme(
                palette = palette,
                skin = skin,
                isSystemDarkTheme = isSystemDarkTheme
            )
        }
    }

    /**
     * Builds the skin's own theme in three tiers: the embedded "dark" theme in dark mode, then the
     * embedded theme named by defaultTheme, then a theme synthesized from defaultColors with
     * built-in fallbacks. allowColorOverride only affects the third tier, where it decides how
     * light or dark is judged.
     */
    private fun skinDefaultTheme(
        skin: SkinManifest,
        isSystemDarkTheme: Boolean,
        allowColorOverride: Boolean
    ): ColorTheme? {
        val defaultThemeId = skin.theme.defaultTheme
        val themes = skin.theme.embeddedThemes

        // First choice: honour the system dark mode preference when the skin embeds a dark theme.
        val darkTheme = if (isSystemDarkTheme) themes["dark"] else null
        // In light mode there is no matching "light" lookup; the code goes straight to the
        // declared default. The dark lookup runs even when override is off, so an embedded dark
        // theme takes precedence over the luminance check.
        if (darkTheme != null) return darkTheme

        // Second choice: explicit default if the skin declares one.
        val defaultNamedTheme = defaultThemeId?.let { themes[it] }
        // A null defaultTheme id, or an id with no entry in embeddedThemes, is skipped without
        // error.
        if (defaultNamedTheme != null) return defaultNamedTheme

        val skinDefaults = skin.theme.defaultColors
        // An empty defaultColors map ends the search with null, which both callers turn into a
        // palette-based theme.
        if (skinDefaults.isNotEmpty()) {
            // The values of this object fill a background the skin omits, chosen for the system
            // mode. Other omitted keys are then filled for resolvedIsDarkTheme, so fallback text
            // colors match the skin background.
            var fallback = if (isSystemDarkTheme) DARK.colors else LIGHT.colors
            // Returns the skin's value for a key, or the given fallback. accent, progressActive
            // and timeText bypass this helper because they try a second skin key first.
            fun value(key: String, fallbackValue: String): String = skinDefaults[key] ?: fallbackValue

            // The background must be fixed before the mode is known, so it uses the fallback
            // chosen by system mode. For example, with the system in dark mode and no background
            // key, it becomes DARK's background.
            val backgroundColor = value("background", fallback.background)
            val resolvedIsDarkTheme = if (allowColorOverride) {
                // With color override allowed, follow the system light/dark preference.
                isSystemDarkTheme
            } else {
                // Otherwise derive light/dark from the skin background brightness.
                ThemeColors.calculateLuminance(backgroundColor) < 0.5f
            }
            // With override off, the system in dark mode and a skin background whose luminance is
            // at least 0.5, the fallback becomes LIGHT.colors, so an omitted text or surface key
            // takes LIGHT's value.
            fallback = if (resolvedIsDarkTheme) DARK.colors else LIGHT.colors

            // accent and progressActive fall back to the skin's primary before the built-in value,
            // and timeText falls back to the skin's text. A skin giving only primary and text
            // therefore colors accent, progress and time text from those two, with surface and
            // progressInactive taken from the fallback. darkModeOverride stores the mode decided
            // above.
            val colors = ThemeColors(
                primary = value("primary", fallback.primary),
                background = backgroundColor,
                surface = value("surface", fallback.surface),
                text = value("text", fallback.text),
                accent = skinDefaults["accent"] ?: skinDefaults["primary"] ?: fallback.accent,
                progressActive = skinDefaults["progressActive"]
                    ?: skinDefaults["primary"]
                    ?: fallback.progressActive,
                progressInactive = value("progressInactive", fallback.progressInactive),
                timeText = skinDefaults["timeText"] ?: skinDefaults["text"] ?: fallback.timeText,
                darkModeOverride = resolvedIsDarkTheme
            )
            // The synthesized theme is named after the skin, so skinName "Retro" gives "Retro
            // Defaults". author and description are left to ColorTheme's defaults.
            return ColorTheme(
                version = "1.0",
                themeName = "${skin.skinName} Defaults",
                colors = colors
            )
        }

        return null
    }
}
