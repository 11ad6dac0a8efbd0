/*
 * Draws a skin element as a rectangle that fills all the space it is given and shows nothing but a
 * background. The background is built from the element and the theme: a gradient is preferred,
 * then a solid colour (possibly faded), and otherwise the box stays transparent. A corner radius
 * on the element rounds the background in either case. Gradient brushes get the measured width and
 * height and the playback state's cover dominant colour.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.SkinElement

class RectangleRenderer(private val theme: ColorTheme) : ElementRenderer {
    @Composable
    override fun Render(
        element: SkinElement,
        playbackState: PlaybackState,
        onAction: (String) -> Unit,
        scaleX: Float,
        scaleY: Float,
        parentBackground: Color?,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // maxWidth.value is the size in dp as a plain float, which the gradient branches pass
            // to createGradientBrush.
            val widthDp = maxWidth.value
            val heightDp = maxHeight.value

            val backgroundColor = resolveBackgroundColor(element, theme)
            val gradientBackground = resolveGradient(element, theme)

            // A null radius leaves shape null, giving sharp corners; a radius of 8 gives
            // RoundedCornerShape(8.dp).
            val shape = element.backgroundCornerRadius?.let { RoundedCornerShape(it.dp) }

            // Create background modifier based on gradient, color, or fade
            val bgModifier: Modifier = when {
                // The gradient branches are checked first, so when both a gradient and a colour
                // resolve, the colour is ignored.
                gradientBackground != null && shape != null -> {
                    // Gradient with rounded corners
                    Modifier.background(
                        brush = createGradientBrush(
                            gradient = gradientBackground,
                            width = widthDp,
                            height = heightDp,
                            coverDominantColor = playbackState.coverDominantColor,
                        ),
                        shape = shape,
                    )
                }

                gradientBackground != null -> {
                    // Gradient without rounded corners
                    Modifier.background(
                        brush = createGradientBrush(
                            gradient = gradientBackground,
                            width = widthDp,
                            height = heightDp,
                            coverDominantColor = playbackState.coverDominantColor,
                        ),
                    )
                }

                // backgroundFade and backgroundFadeAmount are passed only on the solid-colour
                // branches, never with a gradient.
                backgroundColor != null && shape != null -> {
                    // Solid color or fade with rounded corners
                    createElementBackgroundModifier(
                        color = backgroundColor,
                        shape = shape,
                        backgroundFade = element.backgroundFade,
                        backgroundFadeAmount = element.backgroundFadeAmount,
                    )
                }

                backgroundColor != null -> {
                    // Solid color or fade without rounded corners (sharp edges)
                    createElementBackgroundModifier(
                        color = backgroundColor,
                        shape = null,
                        backgroundFade = element.backgroundFade,
                        backgroundFadeAmount = element.backgroundFadeAmount,
                    )
                }

                else -> {
                    // No background - transparent
                    Modifier.background(Color.Transparent)
                }
            }

            // fillMaxSize comes before bgModifier, so the background covers the whole constrained
            // area.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(bgModifier),
            )
        }
    }
}
