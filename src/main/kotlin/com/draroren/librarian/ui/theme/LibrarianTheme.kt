/*
 * Builds the app's Material theme from the saved settings and the active skin, then provides it to
 * content. The theme preference picks a dark flag, the domain palette is mapped to the
 * presentation palette, and a custom palette is looked up by id only when CUSTOM is selected; all
 * three feed getColorScheme. A second dark flag, which a skin can override, drives the extended
 * colors and the themed context. Typography combines two size scales, and on iOS the font scale is
 * reduced further through LocalDensity.
 */
package com.draroren.librarian.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density

import com.draroren.librarian.domain.player2.ThemeColors
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.CustomColorPalette
import com.draroren.librarian.domain.settings.ThemePreference
import com.draroren.librarian.util.Platform
import com.draroren.librarian.util.PlatformType

import io.github.aakira.napier.Napier

/**
 * darkTheme matters only when the preference is SYSTEM. When activeSkinForceDarkMode or
 * activeThemeColors is non-null, it overrides the dark flag used for extended colors and the
 * themed context, but not the one passed to getColorScheme.
 */
@Composable
fun LibrarianTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    settings: AppSettings = AppSettings(),
    activeThemeColors: ThemeColors? = null,
    activeSkinForceDarkMode: Boolean? = null,
    appFontFamily: FontFamily? = null,
    appFontSizeScale: Float? = null,
    content: @Composable () -> Unit
) {
    // An explicit LIGHT or DARK ignores the darkTheme argument, so DARK with a light OS still
    // yields true.
    val shouldUseDarkTheme = when (settings.themePreference) {
        ThemePreference.LIGHT -> false
        ThemePreference.DARK -> true
        ThemePreference.SYSTEM -> darkTheme
    }

    // Logged every time this body runs, so the OS flag, the preference and the result can be
    // compared during recomposition.
    Napier.d(
        "isSystemInDarkTheme=$darkTheme, pref=${settings.themePreference}, shouldUseDark=$shouldUseDarkTheme",
        tag = "LibrarianTheme"
    )

    // Map domain ColorPalette to presentation ColorPalette
    val colorPalette = when (settings.colorPalette) {
        // The when is exhaustive over the domain enum, so adding a domain palette without a
        // matching branch fails to compile; both enums must grow together.
        com.draroren.librarian.domain.settings.ColorPalette.DEFAULT -> com.draroren.librarian.ui.theme.ColorPalette.DEFAULT
        com.draroren.librarian.domain.settings.ColorPalette.OCEAN -> com.draroren.librarian.ui.theme.ColorPalette.OCEAN
        com.draroren.librarian.domain.settings.ColorPalette.FOREST -> com.draroren.librarian.ui.theme.ColorPalette.FOREST
        com.draroren.librarian.domain.settings.ColorPalette.SUNSET -> com.draroren.librarian.ui.theme.ColorPalette.SUNSET
        com.draroren.librarian.domain.settings.ColorPalette.NIGHT -> com.draroren.librarian.ui.theme.ColorPalette.NIGHT
        com.draroren.librarian.domain.settings.ColorPalette.LAVENDER -> com.draroren.librarian.ui.theme.ColorPalette.LAVENDER
        com.draroren.librarian.domain.settings.ColorPalette.CHERRY -> com.draroren.librarian.ui.theme.ColorPalette.CHERRY
        com.draroren.librarian.domain.settings.ColorPalette.PLAYER_RED -> com.draroren.librarian.ui.theme.ColorPalette.PLAYER_RED
        com.draroren.librarian.domain.settings.ColorPalette.MONOCHROME -> com.draroren.librarian.ui.theme.ColorPalette.MONOCHROME
        com.draroren.librarian.domain.settings.ColorPalette.CUSTOM -> com.draroren.librarian.ui.theme.ColorPalette.CUSTOM
        com.draroren.librarian.domain.settings.ColorPalette.SKIN_DEFAULTS -> com.draroren.librarian.ui.theme.ColorPalette.SKIN_DEFAULTS
        com.draroren.librarian.domain.settings.ColorPalette.LIGHT_BLUE -> com.draroren.librarian.ui.theme.ColorPalette.LIGHT_BLUE
        com.draroren.librarian.domain.settings.ColorPalette.DARK_BLUE -> com.draroren.librarian.ui.theme.ColorPalette.DARK_BLUE
        com.draroren.librarian.domain.settings.ColorPalette.GOLDEN_HOUR -> com.draroren.librarian.ui.theme.ColorPalette.GOLDEN_HOUR
        com.draroren.librarian.domain.settings.ColorPalette.FOREST_MIST -> com.draroren.librarian.ui.theme.ColorPalette.FOREST_MIST
        com.draroren.librarian.domain.settings.ColorPalette.STANDARD -> com.draroren.librarian.ui.theme.ColorPalette.STANDARD
        com.draroren.librarian.domain.settings.ColorPalette.INVERSE -> com.draroren.librarian.ui.theme.ColorPalette.INVERSE
    }

    // Resolve the active custom palette if CUSTOM is selected
    val activeCustomPalette: CustomColorPalette? = if (settings.colorPalette == com.draroren.librarian.domain.settings.ColorPalette.CUSTOM) {
        // find returns the first match, so duplicate ids resolve to the earliest palette. The
        // result is null when no saved palette has the active id.
        settings.customColorPalettes.find { it.id == settings.activeCustomPaletteId }
    } else {
        null
    }

    // This uses shouldUseDarkTheme rather than resolvedIsDarkMode, so a skin's forced dark flag
    // does not reach the color scheme through this argument.
    val colorScheme = getColorScheme(colorPalette, shouldUseDarkTheme, activeCustomPalette, activeThemeColors)

    // Compute a resolved dark-mode flag for the extended colors and themed context.
    // Priority: explicit skin override > activeThemeColors' own dark flag >
    // theme preference (SYSTEM uses OS, LIGHT/DARK use their explicit setting).
    val resolvedIsDarkMode = activeSkinForceDarkMode
        ?: activeThemeColors?.isDark()
        ?: shouldUseDarkTheme

    // The density is read outside the providers so the iOS branch can copy it and change only
    // fontScale.
    val density = LocalDensity.current

    // Provide the themed context for the resolved dark mode.
    // On iOS, scale all text down by 10%.
    val baseContent: @Composable () -> Unit = {
        CompositionLocalProvider(
            LocalExtendedColors provides extendedColorsFor(resolvedIsDarkMode)
        ) {
            // The text scale multiplies both factors. For example, a preference scale of 1.2 with
            // appFontSizeScale 0.9 gives 1.08, and a null app scale leaves the preference scale
            // unchanged.
            MaterialTheme(
                colorScheme = colorScheme,
                typography = LibrarianTypography(settings.fontSizePreference.scale * (appFontSizeScale ?: 1.0f), appFontFamily),
                content = content
            )
        }
    }
    // The themed context wraps everything else, so it receives resolvedIsDarkMode and encloses
    // both the extended colors and MaterialTheme.
    ProvideThemedContext(resolvedIsDarkMode) {
        if (Platform.current == PlatformType.IOS) {
            // Keeping density but multiplying fontScale by 0.9 shrinks sp-based text by 10% while
            // dp sizes stay the same; fontScale 1.0 becomes 0.9.
            CompositionLocalProvider(
                LocalDensity provides Density(density.density, density.fontScale * 0.9f)
            ) {
                baseContent()
            }
        } else {
            // Other platforms keep the ambient density unchanged.
            baseContent()
        }
    }
}
