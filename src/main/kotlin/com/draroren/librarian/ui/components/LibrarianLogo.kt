/*
 * Draws the app logo artwork in Compose, picking a drawable from the theme's background
 * brightness, a LogoVariant and a size. Each of the three composables measures whether the
 * background is dark, maps the variant to a light or dark drawable, turns the size option into dp
 * and draws an Image scaled with ContentScale.Fit. Full and icon-only artwork is chosen through
 * the two shared resolver functions, while the horizontal logo maps its own drawables inline. The
 * previews at the end render these composables with different options and backgrounds.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.util.stringResource
import jalsatia.composeapp.generated.resources.Res
import jalsatia.composeapp.generated.resources.logo
import jalsatia.composeapp.generated.resources.logo_dark
import jalsatia.composeapp.generated.resources.logo_horizontal_dark
import jalsatia.composeapp.generated.resources.logo_horizontal_light
import jalsatia.composeapp.generated.resources.logo_icon_dark
import jalsatia.composeapp.generated.resources.logo_icon_light
import jalsatia.composeapp.generated.resources.logo_light
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Main Librarian logo component that adapts to the current theme and the requested size
 */
@Composable
fun LibrarianLogo(
    modifier: Modifier = Modifier,
    showText: Boolean = true,
    size: LogoSize = LogoSize.Medium,
    variant: LogoVariant = LogoVariant.Auto
) {
    // A background luminance below 0.5 counts as dark, so black (0) is dark and white (1) is
    // light. Reading the theme during composition means a theme change recomposes and swaps the
    // artwork.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f

    // Both resolvers receive isDark, but they only consult it when the variant is Auto.
    val logoResource = if (showText) {
        resolveFullLogoResource(isDark, variant)
    } else {
        resolveIconLogoResource(isDark, variant)
    }

    // Modifier.size makes the logo square, so Medium gives a 96dp by 96dp box that Fit scales the
    // artwork into without distortion.
    val logoSize = when (size) {
        LogoSize.Small -> 64.dp
        LogoSize.Medium -> 96.dp
        LogoSize.Large -> 128.dp
        LogoSize.ExtraLarge -> 160.dp
    }

    val description = if (showText) "Librarian Logo with Text" else "Librarian Logo"
    // Only Default is tinted, which paints the artwork in the theme's primary colour; every other
    // variant keeps the drawable's own colours.
    val colorFilter = when (variant) {
        LogoVariant.Default -> ColorFilter.tint(MaterialTheme.colorScheme.primary)
        else -> null
    }

    // The caller's modifier comes before the size, so a size set earlier in the caller's chain
    // constrains this one.
    Image(
        painter = painterResource(logoResource),
        contentDescription = description,
        modifier = modifier.size(logoSize),
        contentScale = ContentScale.Fit,
        colorFilter = colorFilter
    )
}

/**
 * Horizontal logo variant for specific use cases
 */
@Composable
fun LibrarianLogoHorizontal(
    modifier: Modifier = Modifier,
    size: LogoSize = LogoSize.Medium,
    variant: LogoVariant = LogoVariant.Auto
) {
    // Uses the same 0.5 luminance threshold as LibrarianLogo, so both components agree on light
    // and dark.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f

    // Default and Light both give the light horizontal artwork, and no tint is applied here even
    // for Default.
    val logoResource = when (variant) {
        LogoVariant.Default -> Res.drawable.logo_horizontal_light
        LogoVariant.Light -> Res.drawable.logo_horizontal_light
        LogoVariant.Dark -> Res.drawable.logo_horizontal_dark
        LogoVariant.Auto -> if (isDark) Res.drawable.logo_horizontal_dark else Res.drawable.logo_horizontal_light
    }

    // Only the height is fixed. The width follows from Fit and the image's aspect ratio, for
    // example a 48dp-tall logo at Medium.
    val logoHeight = when (size) {
        LogoSize.Small -> 32.dp
        LogoSize.Medium -> 48.dp
        LogoSize.Large -> 64.dp
        LogoSize.ExtraLarge -> 80.dp
    }

    // Unlike the other logos, the description is looked up by key through the project's
    // stringResource helper.
    Image(
        painter = painterResource(logoResource),
        contentDescription = stringResource("librarian_logo_cd"),
        modifier = modifier.height(logoHeight),
        contentScale = ContentScale.Fit
    )
}

/**
 * Splash screen logo with appropriate sizing
 */
@Composable
fun SplashLogo(
    modifier: Modifier = Modifier,
    showText: Boolean = true,
    variant: LogoVariant = LogoVariant.Auto
) {
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f

    val logoResource = if (showText) {
        resolveFullLogoResource(isDark, variant)
    } else {
        resolveIconLogoResource(isDark, variant)
    }

    // The Box centres the image inside whatever area the caller's modifier gives it, such as the
    // full screen when fillMaxSize is passed.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // The size ignores LogoSize and is 264dp with text or 120dp icon-only, and no tint is
        // applied even for Default.
        Image(
            painter = painterResource(logoResource),
            contentDescription = if (showText) "Librarian Splash Logo with Text" else "Librarian Splash Logo",
            modifier = Modifier.size(if (showText) 264.dp else 120.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Default has its own full-logo drawable, separate from the light and dark ones.
 */
fun resolveFullLogoResource(isDark: Boolean, variant: LogoVariant): DrawableResource {
    return when (variant) {
        LogoVariant.Default -> Res.drawable.logo
        LogoVariant.Light -> Res.drawable.logo_light
        LogoVariant.Dark -> Res.drawable.logo_dark
        LogoVariant.Auto -> if (isDark) Res.drawable.logo_dark else Res.drawable.logo_light
    }
}

/**
 * Default and Light share the light icon, so only Dark, or Auto on a dark background, gives the
 * dark icon.
 */
fun resolveIconLogoResource(isDark: Boolean, variant: LogoVariant): DrawableResource {
    return when (variant) {
        LogoVariant.Default -> Res.drawable.logo_icon_light
        LogoVariant.Light -> Res.drawable.logo_icon_light
        LogoVariant.Dark -> Res.drawable.logo_icon_dark
        LogoVariant.Auto -> if (isDark) Res.drawable.logo_icon_dark else Res.drawable.logo_icon_light
    }
}

@Preview
@Composable
private fun LibrarianLogoLargePreview() {
    LibrarianLogo(
        showText = true,
        size = LogoSize.Large
    )
}

@Preview
@Composable
private fun LibrarianLogoSmallPreview() {
    LibrarianLogo(
        showText = false,
        size = LogoSize.Small
    )
}

@Preview
@Composable
private fun LibrarianLogoHorizontalMediumPreview() {
    LibrarianLogoHorizontal(
        size = LogoSize.Medium
    )
}

@Preview
@Composable
private fun SplashLogoLightPreview() {
    // SplashLogo here gets the default modifier, so its Box wraps the 264dp image and TopStart
    // places it in the top-left corner.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart
    ) {
        SplashLogo(
            showText = true
        )
    }
}

@Preview
@Composable
private fun SplashLogoDarkPreview() {
    // The variant is forced to Dark because the theme background, not this black Box, decides what
    // Auto would pick.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        SplashLogo(
            showText = true,
            variant = LogoVariant.Dark
        )
    }
}

@Preview
@Composable
private fun SplashLogoIconOnlyPreview() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart
    ) {
        SplashLogo(
            showText = false
        )
    }
}

@Preview
@Composable
private fun LibrarianLogoMediumPreview() {
    // Passes every default explicitly, so it renders the same as calling LibrarianLogo with no
    // arguments.
    LibrarianLogo(
        modifier = Modifier,
        showText = true,
        size = LogoSize.Medium,
        variant = LogoVariant.Auto
    )
}

@Preview
@Composable
private fun LibrarianLogoHorizontalPreview() {
    LibrarianLogoHorizontal(
        modifier = Modifier,
        size = LogoSize.Medium,
        variant = LogoVariant.Auto
    )
}

@Preview
@Composable
private fun SplashLogoAutoPreview() {
    // With no surrounding Box, the preview is sized to the 264dp image.
    SplashLogo(
        modifier = Modifier,
        showText = true,
        variant = LogoVariant.Auto
    )
}
