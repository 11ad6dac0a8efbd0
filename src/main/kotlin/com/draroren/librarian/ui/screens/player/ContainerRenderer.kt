/*
 * Draws a skin container element as a box filling its parent, with a theme-based background and an
 * optional image laid over it. Render first reads the available size, then resolves a gradient and
 * a solid color for the element against the theme. It folds them and the corner radius into one
 * background modifier, then attaches that modifier either to a box holding the image or to an
 * empty box. A gradient, when one resolves, takes precedence over the solid color.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.SkinElement
import com.seiko.imageloader.rememberImagePainter

/**
 * Renders container elements: a background with an optional custom image.
 */
class ContainerRenderer(
    private val theme: ColorTheme
) : ElementRenderer {

    /**
     * Draws from the element's background, corner radius, fade and image settings, and uses the
     * playback state's cover dominant color when building a gradient.
     */
    @Composable
    override fun Render(
        element: SkinElement,
        playbackState: PlaybackState,
        onAction: (String) -> Unit,
        scaleX: Float,
        scaleY: Float,
        parentBackground: Color?
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The constraint sizes reach the gradient brush as plain dp floats, so a 300 by 120 dp
            // slot yields 300f and 120f.
            val widthDp = maxWidth
            val heightDp = maxHeight

            // Resolve background color
            val resolvedBackgroundColor = resolveBackgroundColor(element, theme)

            // Resolve gradient
            val resolvedGradient = resolveGradient(element, theme)

            // Build background modifier with gradient, corner radius, and fade
            val cornerRadius = element.backgroundCornerRadius

            // Build the shape for rounded corners with gradient or solid color
            val containerShapeModifier = when {
                // The branches are checked in order and the first match wins; the gradient
                // branches never pass the fade settings on, so fade only affects solid colors.
                resolvedGradient != null && cornerRadius != null -> {
                    Modifier.background(
                        createGradientBrush(resolvedGradient, widthDp.value, heightDp.value, playbackState.coverDominantColor),
                        RoundedCornerShape(cornerRadius.dp)
                    )
                }
                resolvedGradient != null -> {
                    Modifier.background(createGradientBrush(resolvedGradient, widthDp.value, heightDp.value, playbackState.coverDominantColor))
                }
                // The radius is read as dp, so a value of 8 gives 8.dp corners; with no radius the
                // color is applied without a shape.
                resolvedBackgroundColor != null && cornerRadius != null -> {
                    createElementBackgroundModifier(
                        color = resolvedBackgroundColor,
                        shape = RoundedCornerShape(cornerRadius.dp),
                        backgroundFade = element.backgroundFade,
                        backgroundFadeAmount = element.backgroundFadeAmount
                    )
                }
                resolvedBackgroundColor != null -> {
                    createElementBackgroundModifier(
                        color = resolvedBackgroundColor,
                        shape = null,
                        backgroundFade = element.backgroundFade,
                        backgroundFadeAmount = element.backgroundFadeAmount
                    )
                }
                else -> Modifier
            }

            // Check if container has a custom image
            val imagePath = element.customImage
            // The background modifier is chained before the image content, so the image is drawn
            // above the color or gradient.
            if (imagePath != null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .then(containerShapeModifier)
                ) {
                    // Load the custom image
                    val painter = rememberImagePainter(url = imagePath)

                    // The background mode is matched after lowercasing, so "Fit-Width" selects
                    // FillWidth, while a null or unrecognised mode falls back to Fit.
                    Image(
                        painter = painter,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = when (element.backgroundMode?.lowercase()) {
                            "stretch" -> ContentScale.FillBounds
                            "center" -> ContentScale.None
                            "fit-width" -> ContentScale.FillWidth
                            "fit-height" -> ContentScale.FillHeight
                            else -> ContentScale.Fit // Default fallback
                        }
                    )
                }
            } else {
                // No image, just render background (container has no content)
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .then(containerShapeModifier)
                )
            }
        }
    }
}
