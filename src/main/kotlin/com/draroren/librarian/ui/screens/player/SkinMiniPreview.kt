package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.player2.BuiltInThemes
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.settings.ColorPalette
import com.draroren.librarian.domain.settings.PlayerBackgroundOverride

const val SKIN_MINI_PREVIEW_SCALE = 0.16f
const val MIN_PREVIEW_ASPECT_RATIO = 0.6f

/**
 * Renders the skin's portrait canvas at a reduced scale as a thumbnail. The outer Box is
 * clipped so artwork that overflows the preview bounds is cropped instead of bleeding into
 * the surrounding content.
 */
@Composable
fun SkinMiniPreview(
    skin: InstalledSkin,
    modifier: Modifier = Modifier,
    scale: Float = SKIN_MINI_PREVIEW_SCALE,
    colorPalette: ColorPalette = ColorPalette.SKIN_DEFAULTS,
    playbackState: PlaybackState = skinPreviewPlaybackState(null, null),
    onClick: (() -> Unit)? = null,
    backgroundOverride: PlayerBackgroundOverride? = null,
) {
    val systemIsDark = isSystemInDarkTheme()
    // The theme is resolved again only when the palette, the manifest or the system dark mode
    // changes.
    val theme = remember(colorPalette, skin.manifest, systemIsDark) {
        BuiltInThemes.resolveActiveTheme(colorPalette, skin.manifest, systemIsDark)
    }
    // The renderer is rebuilt only when the resolved theme changes.
    val renderer = remember(theme) {
        SkinRenderer(createDefaultElementRenderers(theme))
    }
    val dimensions = skin.manifest.dimensions.portrait
    // Example: a 1000 x 2000 portrait canvas at scale 0.16 gives a height of 320.dp; its 0.5 ratio
    // is raised to 0.6, so the width is 192.dp.
    val previewHeight = (dimensions.height * scale).dp
    // Width follows the portrait aspect ratio, but never narrower than MIN_PREVIEW_ASPECT_RATIO.
    val previewAspectRatio = maxOf(dimensions.width.toFloat() / dimensions.height, MIN_PREVIEW_ASPECT_RATIO)
    val previewWidth = previewHeight * previewAspectRatio
    Box(
        modifier = modifier
            // requiredSize keeps the preview's declared size even when the incoming constraints
            // are smaller than the preview.
            .requiredSize(width = previewWidth, height = previewHeight)
            .clipToBounds()
            .background(Color.Black.copy(alpha = 0.08f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The preview renders the portrait layout, and any action a skin element requests is ignored.
        renderer.RenderSkin(
            manifest = skin.manifest,
            isPortrait = true,
            playbackState = playbackState,
            onAction = { },
            modifier = Modifier.fillMaxSize(),
            skinInstallPath = skin.installPath,
            customBackgroundOverride = backgroundOverride,
        )
        // Drawn after the skin so it sits on top and takes every tap, so the skin's own controls
        // inside the preview never receive them.
        if (onClick != null) {
            Box(Modifier.fillMaxSize().clickable(onClick = onClick))
        }
    }
}
