/*
 * Maps a chosen ColorPalette and a light/dark flag to a Material 3 ColorScheme. getColorScheme
 * picks, per palette, a scheme derived from a ThemeColors skin when one is given (or from a
 * CustomColorPalette for CUSTOM), and otherwise falls back to one of the fixed light/dark pairs
 * declared at the top. Both derived paths turn hex strings into Colors through parseHexColor. The
 * skin path also computes container, surface-variant and on-colors from a few base colors with
 * adjustBrightness and readableOn. The fixed schemes are top-level values, so every fallback call
 * hands back the same instance rather than building a new one.
 */
package com.draroren.librarian.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import com.draroren.librarian.domain.player2.ThemeColors
import com.draroren.librarian.domain.settings.CustomColorPalette

/**
 * Sets a full list of roles, including inverse, error, outline and scrim. It is the light fallback
 * for DEFAULT, CUSTOM, SKIN_DEFAULTS, LIGHT_BLUE and STANDARD, and the fallback for INVERSE when
 * isDark is true.
 */
private val DefaultLightScheme = lightColorScheme(
    primary = Color(0xFF1565C0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFBBDEFB),
    onPrimaryContainer = Color(0xFF0D47A1),
    inversePrimary = Color(0xFF90CAF9),
    secondary = Color(0xFFFF8F00),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFCC80),
    onSecondaryContainer = Color(0xFFE65100),
    tertiary = Color(0xFF00C853),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFC8E6C9),
    onTertiaryContainer = Color(0xFF1B5E20),
    background = Color(0xFFFAFAFA),
    onBackground = Color(0xFF212121),
    surface = Color(0xFFFAFAFA),
    onSurface = Color(0xFF212121),
    surfaceVariant = Color(0xFFF5F5F5),
    onSurfaceVariant = Color(0xFF757575),
    surfaceTint = Color(0xFF1565C0),
    inverseSurface = Color(0xFF2E2E2E),
    inverseOnSurface = Color(0xFFF0F0F0),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF757575),
    outlineVariant = Color(0xFFBDBDBD),
    scrim = Color(0xFF000000)
)

/**
 * Dark counterpart used by the same palettes when isDark is true. INVERSE uses it when isDark is
 * false, and DARK_BLUE uses it whenever no skin is given, whatever isDark is.
 */
private val DefaultDarkScheme = darkColorScheme(
    primary = Color(0xFF42A5F5),
    onPrimary = Color(0xFF0D47A1),
    primaryContainer = Color(0xFF1976D2),
    onPrimaryContainer = Color(0xFFE3F2FD),
    inversePrimary = Color(0xFF1565C0),
    secondary = Color(0xFFFFAB40),
    onSecondary = Color(0xFFE65100),
    secondaryContainer = Color(0xFFFF8F00),
    onSecondaryContainer = Color(0xFFFFF3E0),
    tertiary = Color(0xFF69F0AE),
    onTertiary = Color(0xFF1B5E20),
    tertiaryContainer = Color(0xFF00C853),
    onTertiaryContainer = Color(0xFFE8F5E8),
    background = Color(0xFF121212),
    onBackground = Color(0xFFE6E1E5),
    surface = Color(0xFF1C1B1F),
    onSurface = Color(0xFFE6E1E5),
    surfaceVariant = Color(0xFF424242),
    onSurfaceVariant = Color(0xFFCAC4CF),
    surfaceTint = Color(0xFF42A5F5),
    inverseSurface = Color(0xFFE6E1E5),
    inverseOnSurface = Color(0xFF313033),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF938F99),
    outlineVariant = Color(0xFF49454F),
    scrim = Color(0xFF000000)
)

// Ocean theme: blues/teals
private val OceanLightScheme = lightColorScheme(
    primary = Color(0xFF00ACC1), onPrimary = Color.White,
    primaryContainer = Color(0xFFB3F1FF), onPrimaryContainer = Color(0xFF003A41),
    inversePrimary = Color(0xFF4ECDE6),
    secondary = Color(0xFF26A69A), onSecondary = Color.White,
    secondaryContainer = Color(0xFFB2DFDB), onSecondaryContainer = Color(0xFF00251A),
    tertiary = Color(0xFF42A5F5), onTertiary = Color.White,
    tertiaryContainer = Color(0xFFE1F5FE), onTertiaryContainer = Color(0xFF002A3A),
    background = Color(0xFFF0FDFF), onBackground = Color(0xFF001F25),
    surface = Color(0xFFF0FDFF), onSurface = Color(0xFF001F25),
    surfaceVariant = Color(0xFFE0F7FF), onSurfaceVariant = Color(0xFF3F484A),
    surfaceTint = Color(0xFF00ACC1),
    inverseSurface = Color(0xFF003A41), inverseOnSurface = Color(0xFFF0FDFF),
    error = Color(0xFFBA1A1A), onError = Color.White,
    errorContainer = Color(0xFFFFDAD6), onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF6F797A), outlineVariant = Color(0xFFBFC8CA),
    scrim = Color(0xFF000000)
)

/**
 * Only primary through onSurface are given here. inversePrimary, surfaceVariant, error, outline
 * and the other unset roles keep darkColorScheme's default values, so they are not tuned to match
 * the light scheme above.
 */
private val OceanDarkScheme = darkColorScheme(
    primary = Color(0xFF4DD0E1), onPrimary = Color(0xFF003A41),
    primaryContainer = Color(0xFF00525C), onPrimaryContainer = Color(0xFFB3F1FF),
    secondary = Color(0xFF4DB6AC), onSecondary = Color(0xFF00251A),
    secondaryContainer = Color(0xFF00372B), onSecondaryContainer = Color(0xFFB2DFDB),
    tertiary = Color(0xFF81C7F5), onTertiary = Color(0xFF002A3A),
    tertiaryContainer = Color(0xFF003F54), onTertiaryContainer = Color(0xFFE1F5FE),
    background = Color(0xFF001F25), onBackground = Color(0xFFB3F1FF),
    surface = Color(0xFF001F25), onSurface = Color(0xFFB3F1FF)
)

// Forest theme: greens
private val ForestLightScheme = lightColorScheme(
    primary = Color(0xFF2E7D32), onPrimary = Color.White,
    primaryContainer = Color(0xFFA5D6A7), onPrimaryContainer = Color(0xFF0D2818),
    secondary = Color(0xFF689F38), onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCEDC8), onSecondaryContainer = Color(0xFF1B2E0F),
    tertiary = Color(0xFF8BC34A), onTertiary = Color.White,
    tertiaryContainer = Color(0xFFF1F8E9), onTertiaryContainer = Color(0xFF233405),
    background = Color(0xFFF8FDF8), onBackground = Color(0xFF1B1F1B),
    surface = Color(0xFFF8FDF8), onSurface = Color(0xFF1B1F1B)
)

/**
 * Dark fallback for both FOREST and FOREST_MIST. Like its light twin it passes only sixteen core
 * roles, from primary to onSurface, and leaves every other role to the builder's defaults.
 */
private val ForestDarkScheme = darkColorScheme(
    primary = Color(0xFF66BB6A), onPrimary = Color(0xFF0D2818),
    primaryContainer = Color(0xFF2E7D32), onPrimaryContainer = Color.White,
    secondary = Color(0xFF9CCC65), onSecondary = Color(0xFF1B2E0F),
    secondaryContainer = Color(0xFF558B2F), onSecondaryContainer = Color.White,
    tertiary = Color(0xFFAED581), onTertiary = Color(0xFF233405),
    tertiaryContainer = Color(0xFF3A5A0C), onTertiaryContainer = Color(0xFFF1F8E9),
    background = Color(0xFF1B1F1B), onBackground = Color(0xFFE1E8E1),
    surface = Color(0xFF1B1F1B), onSurface = Color(0xFFE1E8E1)
)

// Sunset theme: oranges
private val SunsetLightScheme = lightColorScheme(
    primary = Color(0xFFFF5722), onPrimary = Color.White,
    primaryContainer = Color(0xFFFFCCBC), onPrimaryContainer = Color(0xFF5D1A00),
    secondary = Color(0xFFFF9800), onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFE0B2), onSecondaryContainer = Color(0xFF663C00),
    tertiary = Color(0xFFFF7043), onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFE5DD), onTertiaryContainer = Color(0xFF5F1D0A),
    background = Color(0xFFFFF8F5), onBackground = Color(0xFF221A18),
    surface = Color(0xFFFFF8F5), onSurface = Color(0xFF221A18)
)

/**
 * Dark fallback for both SUNSET and GOLDEN_HOUR. It gives the same sixteen core roles as the light
 * version, and the rest come from darkColorScheme defaults.
 */
private val SunsetDarkScheme = darkColorScheme(
    primary = Color(0xFFFF8A65), onPrimary = Color(0xFF5D1A00),
    primaryContainer = Color(0xFF8B2500), onPrimaryContainer = Color(0xFFFFCCBC),
    secondary = Color(0xFFFFB74D), onSecondary = Color(0xFF663C00),
    secondaryContainer = Color(0xFF8F5500), onSecondaryContainer = Color(0xFFFFE0B2),
    tertiary = Color(0xFFFF8A80), onTertiary = Color(0xFF5F1D0A),
    tertiaryContainer = Color(0xFF8B3516), onTertiaryContainer = Color(0xFFFFE5DD),
    background = Color(0xFF221A18), onBackground = Color(0xFFEDE0DC),
    surface = Color(0xFF221A18), onSurface = Color(0xFFEDE0DC)
)

// Night theme: deep purples
private val NightLightScheme = lightColorScheme(
    primary = Color(0xFF6A1B9A), onPrimary = Color.White,
    primaryContainer = Color(0xFFE1BEE7), onPrimaryContainer = Color(0xFF4A148C),
    secondary = Color(0xFF8E24AA), onSecondary = Color.White,
    secondaryContainer = Color(0xFFF3E5F5), onSecondaryContainer = Color(0xFF6A1B9A),
    tertiary = Color(0xFF9C27B0), onTertiary = Color.White,
    tertiaryContainer = Color(0xFFE1BEE7), onTertiaryContainer = Color(0xFF4A148C),
    background = Color(0xFFFDF7FF), onBackground = Color(0xFF1D1A20),
    surface = Color(0xFFFDF7FF), onSurface = Color(0xFF1D1A20),
    surfaceVariant = Color(0xFFF3E5F5), onSurfaceVariant = Color(0xFF6A1B9A)
)

/**
 * Beyond the sixteen core roles it also sets inversePrimary, the surfaceVariant pair, surfaceTint
 * and the inverse-surface pair. Error and outline roles still come from the builder defaults.
 */
private val NightDarkScheme = darkColorScheme(
    primary = Color(0xFFBA68C8), onPrimary = Color(0xFF4A148C),
    primaryContainer = Color(0xFF8E24AA), onPrimaryContainer = Color(0xFFE1BEE7),
    inversePrimary = Color(0xFF6A1B9A),
    secondary = Color(0xFFAB47BC), onSecondary = Color(0xFF4A148C),
    secondaryContainer = Color(0xFF7B1FA2), onSecondaryContainer = Color(0xFFF3E5F5),
    tertiary = Color(0xFFCE93D8), onTertiary = Color(0xFF4A148C),
    tertiaryContainer = Color(0xFF9C27B0), onTertiaryContainer = Color(0xFFF3E5F5),
    background = Color(0xFF1A1620), onBackground = Color(0xFFE8E0E8),
    surface = Color(0xFF1F1A24), onSurface = Color(0xFFE8E0E8),
    surfaceVariant = Color(0xFF2A1F35), onSurfaceVariant = Color(0xFFD1C4E9),
    surfaceTint = Color(0xFFBA68C8),
    inverseSurface = Color(0xFFE8E0E8), inverseOnSurface = Color(0xFF1F1A24)
)

// Lavender theme: purples/pinks
private val LavenderLightScheme = lightColorScheme(
    primary = Color(0xFF9C27B0), onPrimary = Color.White,
    primaryContainer = Color(0xFFF3E5F5), onPrimaryContainer = Color(0xFF4A148C),
    secondary = Color(0xFFE1BEE7), onSecondary = Color(0xFF4A148C),
    secondaryContainer = Color(0xFFF8BBD9), onSecondaryContainer = Color(0xFF3E2723),
    tertiary = Color(0xFFBA68C8), onTertiary = Color.White,
    tertiaryContainer = Color(0xFFF8BBD9), onTertiaryContainer = Color(0xFF4A148C),
    background = Color(0xFFFDF7FF), onBackground = Color(0xFF1F1A1F),
    surface = Color(0xFFFDF7FF), onSurface = Color(0xFF1F1A1F)
)

/**
 * Used only by LAVENDER in dark mode. It sets the sixteen core roles, and all other roles keep
 * darkColorScheme defaults.
 */
private val LavenderDarkScheme = darkColorScheme(
    primary = Color(0xFFCE93D8), onPrimary = Color(0xFF4A148C),
    primaryContainer = Color(0xFF7B1FA2), onPrimaryContainer = Color(0xFFF3E5F5),
    secondary = Color(0xFFE1BEE7), onSecondary = Color(0xFF3E2723),
    secondaryContainer = Color(0xFF5D4037), onSecondaryContainer = Color(0xFFF8BBD9),
    tertiary = Color(0xFFD1C4E9), onTertiary = Color(0xFF4A148C),
    tertiaryContainer = Color(0xFF7B1FA2), onTertiaryContainer = Color(0xFFF8BBD9),
    background = Color(0xFF1F1A1F), onBackground = Color(0xFFE8E0E8),
    surface = Color(0xFF1F1A1F), onSurface = Color(0xFFE8E0E8)
)

// Cherry theme: reds/pinks
private val CherryLightScheme = lightColorScheme(
    primary = Color(0xFFE91E63), onPrimary = Color.White,
    primaryContainer = Color(0xFFFCE4EC), onPrimaryContainer = Color(0xFF880E4F),
    secondary = Color(0xFFF06292), onSecondary = Color.White,
    secondaryContainer = Color(0xFFF8BBD0), onSecondaryContainer = Color(0xFF4A148C),
    tertiary = Color(0xFFFF80AB), onTertiary = Color(0xFF880E4F),
    tertiaryContainer = Color(0xFFFFEBEE), onTertiaryContainer = Color(0xFF4A148C),
    background = Color(0xFFFFFBFE), onBackground = Color(0xFF201A1B),
    surface = Color(0xFFFFFBFE), onSurface = Color(0xFF201A1B)
)

/**
 * Used only by CHERRY in dark mode. Its secondaryContainer pair and tertiary on-color reuse values
 * from the Lavender/Night families rather than the Cherry light scheme.
 */
private val CherryDarkScheme = darkColorScheme(
    primary = Color(0xFFF48FB1), onPrimary = Color(0xFF880E4F),
    primaryContainer = Color(0xFFAD1457), onPrimaryContainer = Color(0xFFFCE4EC),
    secondary = Color(0xFFF8BBD0), onSecondary = Color(0xFF4A148C),
    secondaryContainer = Color(0xFF7B1FA2), onSecondaryContainer = Color(0xFFF8BBD0),
    tertiary = Color(0xFFFF80AB), onTertiary = Color(0xFF4A148C),
    tertiaryContainer = Color(0xFFAD1457), onTertiaryContainer = Color(0xFFFFEBEE),
    background = Color(0xFF201A1B), onBackground = Color(0xFFECE0E1),
    surface = Color(0xFF201A1B), onSurface = Color(0xFFECE0E1)
)

// Monochrome theme: black/white
private val MonochromeLightScheme = lightColorScheme(
    primary = Color(0xFF212121), onPrimary = Color.White,
    primaryContainer = Color(0xFFE0E0E0), onPrimaryContainer = Color(0xFF000000),
    secondary = Color(0xFF424242), onSecondary = Color.White,
    secondaryContainer = Color(0xFFBDBDBD), onSecondaryContainer = Color(0xFF212121),
    tertiary = Color(0xFF616161), onTertiary = Color.White,
    tertiaryContainer = Color(0xFFE0E0E0), onTertiaryContainer = Color(0xFF212121),
    background = Color(0xFFFFFFFF), onBackground = Color(0xFF000000),
    surface = Color(0xFFFFFFFF), onSurface = Color(0xFF000000)
)

/**
 * Used only by MONOCHROME in dark mode. It sets the sixteen core roles, with background and
 * surface given the same value, as are onBackground and onSurface.
 */
private val MonochromeDarkScheme = darkColorScheme(
    primary = Color(0xFFE0E0E0), onPrimary = Color(0xFF000000),
    primaryContainer = Color(0xFF424242), onPrimaryContainer = Color(0xFFE0E0E0),
    secondary = Color(0xFFBDBDBD), onSecondary = Color(0xFF212121),
    secondaryContainer = Color(0xFF616161), onSecondaryContainer = Color(0xFFBDBDBD),
    tertiary = Color(0xFF9E9E9E), onTertiary = Color(0xFF212121),
    tertiaryContainer = Color(0xFF424242), onTertiaryContainer = Color(0xFFE0E0E0),
    background = Color(0xFF000000), onBackground = Color(0xFFFFFFFF),
    surface = Color(0xFF000000), onSurface = Color(0xFFFFFFFF)
)

// Player Red theme: Red accent with white surfaces
private val PlayerRedLightScheme = lightColorScheme(
    primary = Color(0xFFD32F2F), onPrimary = Color.White,
    primaryContainer = Color(0xFFFFCDD2), onPrimaryContainer = Color(0xFFB71C1C),
    inversePrimary = Color(0xFFEF9A9A),
    secondary = Color(0xFFC62828), onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFCDD2), onSecondaryContainer = Color(0xFF8E0000),
    tertiary = Color(0xFFFF7043), onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFE5DD), onTertiaryContainer = Color(0xFF5F1D0A),
    background = Color(0xFFFFFBFE), onBackground = Color(0xFF201A1B),
    surface = Color(0xFFFFFBFE), onSurface = Color(0xFF201A1B),
    surfaceVariant = Color(0xFFF5E9EA), onSurfaceVariant = Color(0xFF6D5557),
    surfaceTint = Color(0xFFD32F2F),
    inverseSurface = Color(0xFF2E2E2E),
    inverseOnSurface = Color(0xFFF0F0F0),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF8E6A6C),
    outlineVariant = Color(0xFFCFB5B7),
    scrim = Color(0xFF000000)
)

/**
 * Full role list like DefaultDarkScheme. It shares that scheme's background, surface,
 * inverse-surface and error values, so only the accent, surfaceVariant and outline roles differ.
 */
private val PlayerRedDarkScheme = darkColorScheme(
    primary = Color(0xFFEF5350), onPrimary = Color(0xFF3D0000),
    primaryContainer = Color(0xFFB71C1C), onPrimaryContainer = Color(0xFFFFCDD2),
    inversePrimary = Color(0xFFD32F2F),
    secondary = Color(0xFFE57373), onSecondary = Color(0xFF3D0000),
    secondaryContainer = Color(0xFF8E0000), onSecondaryContainer = Color(0xFFFFCDD2),
    tertiary = Color(0xFFFF8A65), onTertiary = Color(0xFF5F1D0A),
    tertiaryContainer = Color(0xFF8B3516), onTertiaryContainer = Color(0xFFFFE5DD),
    background = Color(0xFF121212), onBackground = Color(0xFFE6E1E5),
    surface = Color(0xFF1C1B1F), onSurface = Color(0xFFE6E1E5),
    surfaceVariant = Color(0xFF4B3A3C), onSurfaceVariant = Color(0xFFD7C1C3),
    surfaceTint = Color(0xFFEF5350),
    inverseSurface = Color(0xFFE6E1E5),
    inverseOnSurface = Color(0xFF313033),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF9A7C7E),
    outlineVariant = Color(0xFF5D4749),
    scrim = Color(0xFF000000)
)

/**
 * Returns the scheme to hand to MaterialTheme. For every palette except CUSTOM, a non-null
 * activeThemeColors takes precedence over the fixed pair. CUSTOM reads customPalette instead and
 * ignores activeThemeColors. When the source a branch needs is null, the fixed fallback for that
 * palette and isDark is returned.
 */
fun getColorScheme(
    palette: ColorPalette,
    isDark: Boolean,
    customPalette: CustomColorPalette? = null,
    activeThemeColors: ThemeColors? = null
): ColorScheme {
    // The when is used as an expression with no else branch, so a new ColorPalette value will not
    // compile until it is given a branch here.
    return when (palette) {
        // Worked case: palette DEFAULT, isDark true, activeThemeColors null. The elvis falls
        // through to the if, which yields DefaultDarkScheme.
        ColorPalette.DEFAULT -> activeThemeColors?.toColorScheme(isDark) ?: if (isDark) DefaultDarkScheme else DefaultLightScheme
        ColorPalette.OCEAN -> activeThemeColors?.toColorScheme(isDark) ?: if (isDark) OceanDarkScheme else OceanLightScheme
        ColorPalette.FOREST -> activeThemeColors?.toColorScheme(isDark) ?: if (isDark) ForestDarkScheme else ForestLightScheme
        ColorPalette.SUNSET -> activeThemeColors?.toColorScheme(isDark) ?: if (isDark) SunsetDarkScheme else SunsetLightScheme
        ColorPalette.NIGHT -> activeThemeColors?.toColorScheme(isDark) ?: if (isDark) NightDarkScheme else NightLightScheme
        ColorPalette.LAVENDER -> activeThemeColors?.toColorScheme(isDark) ?: if (isDark) LavenderDarkScheme else LavenderLightScheme
        ColorPalette.CHERRY -> activeThemeColors?.toColorScheme(isDark) ?: if (isDark) CherryDarkScheme else CherryLightScheme
        ColorPalette.PLAYER_RED -> activeThemeColors?.toColorScheme(isDark) ?: if (isDark) PlayerRedDarkScheme else PlayerRedLightScheme
        ColorPalette.MONOCHROME -> activeThemeColors?.toColorScheme(isDark) ?: if (isDark) MonochromeDarkScheme else MonochromeLightScheme
        // Here the skin is not consulted at all. An absent customPalette gives the Default pair.
        ColorPalette.CUSTOM -> customPalette?.toColorScheme(isDark) ?: if (isDark) DefaultDarkScheme else DefaultLightScheme
        // SKIN_DEFAULTS, LIGHT_BLUE and STANDARD have no pair of their own and share the Default
        // fallback.
        ColorPalette.SKIN_DEFAULTS -> activeThemeColors?.toColorScheme(isDark) ?: if (isDark) DefaultDarkScheme else DefaultLightScheme
        ColorPalette.LIGHT_BLUE -> activeThemeColors?.toColorScheme(isDark) ?: if (isDark) DefaultDarkScheme else DefaultLightScheme
        // The fallback has no isDark check, so a missing skin gives DefaultDarkScheme even when
        // isDark is false.
        ColorPalette.DARK_BLUE -> activeThemeColors?.toColorScheme(isDark) ?: DefaultDarkScheme
        // GOLDEN_HOUR has no scheme of its own and reuses the Sunset pair as its fallback.
        ColorPalette.GOLDEN_HOUR -> activeThemeColors?.toColorScheme(isDark) ?: if (isDark) SunsetDarkScheme else SunsetLightScheme
        // FOREST_MIST likewise reuses the Forest pair.
        ColorPalette.FOREST_MIST -> activeThemeColors?.toColorScheme(isDark) ?: if (isDark) ForestDarkScheme else ForestLightScheme
        ColorPalette.STANDARD -> activeThemeColors?.toColorScheme(isDark) ?: if (isDark) DefaultDarkScheme else DefaultLightScheme
        // Both paths flip the flag. With isDark false, it returns
        // activeThemeColors.toColorScheme(true), or DefaultDarkScheme when there is no skin.
        ColorPalette.INVERSE -> activeThemeColors?.toColorScheme(!isDark) ?: if (!isDark) DefaultDarkScheme else DefaultLightScheme
    }
}

/**
 * Builds a scheme from the user's stored hex strings, reading the dark* fields when isDark is true
 * and the light* fields otherwise. Only fourteen roles are set. Tertiary, surfaceVariant, outline,
 * inverse and the other roles come from the builder defaults. Any string that fails to parse
 * becomes White through parseHexColor.
 */
fun CustomColorPalette.toColorScheme(isDark: Boolean): ColorScheme {
    return if (isDark) {
        darkColorScheme(
            primary = parseHexColor(darkPrimary),
            onPrimary = parseHexColor(darkOnPrimary),
            primaryContainer = parseHexColor(darkPrimaryContainer),
            onPrimaryContainer = parseHexColor(darkOnPrimaryContainer),
            secondary = parseHexColor(darkSecondary),
            onSecondary = parseHexColor(darkOnSecondary),
            secondaryContainer = parseHexColor(darkSecondaryContainer),
            onSecondaryContainer = parseHexColor(darkOnSecondaryContainer),
            background = parseHexColor(darkBackground),
            onBackground = parseHexColor(darkOnBackground),
            surface = parseHexColor(darkSurface),
            onSurface = parseHexColor(darkOnSurface),
            error = parseHexColor(darkError),
            onError = parseHexColor(darkOnError)
        )
    } else {
        lightColorScheme(
            primary = parseHexColor(lightPrimary),
            onPrimary = parseHexColor(lightOnPrimary),
            primaryContainer = parseHexColor(lightPrimaryContainer),
            onPrimaryContainer = parseHexColor(lightOnPrimaryContainer),
            secondary = parseHexColor(lightSecondary),
            onSecondary = parseHexColor(lightOnSecondary),
            secondaryContainer = parseHexColor(lightSecondaryContainer),
            onSecondaryContainer = parseHexColor(lightOnSecondaryContainer),
            background = parseHexColor(lightBackground),
            onBackground = parseHexColor(lightOnBackground),
            surface = parseHexColor(lightSurface),
            onSurface = parseHexColor(lightOnSurface),
            error = parseHexColor(lightError),
            onError = parseHexColor(lightOnError)
        )
    }
}

/**
 * Strips one leading '#', parses the rest as base 16 and forces the alpha byte to FF. For example,
 * "#1565C0" gives 0x1565C0 or 0xFF000000 = 0xFF1565C0. An eight-digit value also ends up opaque,
 * because 0x80FF0000 or 0xFF000000 = 0xFFFF0000.
 */
internal fun parseHexColor(hex: String): Color {
    return try {
        // removePrefix drops at most one '#'. With "##1565C0" a '#' remains, parsing throws, and
        // the result is White.
        val cleanHex = hex.removePrefix("#")
        Color(cleanHex.toLong(16) or 0xFF000000)
    } catch (e: Exception) {
        // Any parse failure, such as a NumberFormatException from non-hex characters or a value
        // too large for Long, returns White instead of throwing. A role and its on-color can
        // therefore both become White.
        Color.White // fallback
    }
}

/**
 * Returns black or white, whichever has better contrast against this color.
 */
fun Color.readableOn(): Color {
    // Compose's luminance() gives relative luminance from 0 for black to 1 for white.
    val lum = luminance()
    // Contrast ratio against white, using the (lighter + 0.05) / (darker + 0.05) form with white's
    // luminance taken as 1.
    val contrastVsWhite = 1.05f / (lum + 0.05f)
    // Contrast ratio against black, whose luminance is 0, so the denominator is just 0.05.
    val contrastVsBlack = (lum + 0.05f) / 0.05f
    // Ties go to Black. Worked numbers: at lum 0.5, white gives 1.05/0.55 ≈ 1.91 and black gives
    // 0.55/0.05 = 11, so Black wins. At lum 0.1, white gives 7.0 and black gives 3.0, so White
    // wins. The switch point is near lum 0.18.
    return if (contrastVsBlack >= contrastVsWhite) Color.Black else Color.White
}

/**
 * Expands a skin's five hex colors (primary, accent, background, surface, text) into a scheme. It
 * decides between the light and dark builder, derives containers by scaling brightness, and picks
 * each on-color with readableOn, except that text serves every on-background and on-surface role.
 */
fun ThemeColors.toColorScheme(isDark: Boolean): ColorScheme {
    val primary = parseHexColor(this.primary)
    val accent = parseHexColor(this.accent)
    val background = parseHexColor(this.background)
    val surface = parseHexColor(this.surface)
    val text = parseHexColor(this.text)

    // Fixed error colour used by every skin
    val danger = Color(0xFFBA1A1A)

    // An explicit dark-mode override wins; otherwise the background luminance decides
    val autoDetectedIsLight = background.luminance() > 0.5f
    // Worked case: with no override and a background luminance of 0.6, the skin is light. At
    // exactly 0.5 it is dark, because the test is strictly greater than.
    val skinIsLight = when (darkModeOverride) {
        true -> false
        false -> true
        null -> autoDetectedIsLight
    }

    // Light containers are 30% brighter and dark ones 30% darker. A channel of 0.6 becomes 0.78 or
    // 0.42, while 0.8 × 1.3 = 1.04 clamps to 1.0. All four are computed, but each branch uses only
    // two of them.
    val lightPrimaryContainer = primary.adjustBrightness(1.3f)
    val lightSecondaryContainer = accent.adjustBrightness(1.3f)
    val darkPrimaryContainer = primary.adjustBrightness(0.7f)
    val darkSecondaryContainer = accent.adjustBrightness(0.7f)

    // The choice of builder rests on skinIsLight alone.
    return if (skinIsLight) {
        // surfaceVariant is 5% darker than surface here. Roles not listed, such as tertiary and
        // outline, keep lightColorScheme defaults.
        lightColorScheme(
            primary = primary,
            onPrimary = primary.readableOn(),
            primaryContainer = lightPrimaryContainer,
            onPrimaryContainer = lightPrimaryContainer.readableOn(),
            secondary = accent,
            onSecondary = accent.readableOn(),
            secondaryContainer = lightSecondaryContainer,
            onSecondaryContainer = lightSecondaryContainer.readableOn(),
            background = background,
            onBackground = text,
            surface = surface,
            onSurface = text,
            surfaceVariant = surface.adjustBrightness(0.95f),
            onSurfaceVariant = text,
            error = danger,
            onError = Color.White
        )
    } else {
        // surfaceVariant is 10% brighter than surface here, clamped per channel. The error pair
        // matches the light branch.
        darkColorScheme(
            primary = primary,
            onPrimary = primary.readableOn(),
            primaryContainer = darkPrimaryContainer,
            onPrimaryContainer = darkPrimaryContainer.readableOn(),
            secondary = accent,
            onSecondary = accent.readableOn(),
            secondaryContainer = darkSecondaryContainer,
            onSecondaryContainer = darkSecondaryContainer.readableOn(),
            background = background,
            onBackground = text,
            surface = surface,
            onSurface = text,
            surfaceVariant = surface.adjustBrightness(1.1f),
            onSurfaceVariant = text,
            error = danger,
            onError = Color.White
        )
    }
}

/**
 * Multiplies the red, green and blue components by factor and clamps each to 0..1, keeping alpha.
 * Factors above 1 saturate bright channels at 1, and a factor of 0 or below gives 0 in every
 * channel.
 */
private fun Color.adjustBrightness(factor: Float): Color {
    return Color(
        red = (this.red * factor).coerceIn(0f, 1f),
        green = (this.green * factor).coerceIn(0f, 1f),
        blue = (this.blue * factor).coerceIn(0f, 1f),
        alpha = this.alpha
    )
}
