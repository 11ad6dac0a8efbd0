/*
 * Draws one skin image element: a foreground image, an optional background image behind it, a
 * background colour or gradient, and any decorative overlays. Render first chooses which URL is
 * foreground and which is background, then derives a content scale and a size modifier from the
 * element's auto dimensions or its backgroundMode. Those shared choices are handed to one of three
 * drawing paths: tiling, a local bitmap or a network painter. Decorative images go through
 * RenderDecorativeImage, and tiling goes through TiledImage, which paints a local bitmap on a
 * Canvas.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.DecorativeImage
import com.draroren.librarian.domain.player2.FlexibleInt
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.ui.util.rememberLocalImage
import com.draroren.librarian.ui.util.stringResource
import com.seiko.imageloader.rememberImagePainter

/**
 * Renderer for image elements with support for background, foreground, and tiling.
 */
class ImageRenderer(private val theme: ColorTheme) : ElementRenderer {
    @Composable
    override fun Render(
        element: SkinElement,
        playbackState: PlaybackState,
        onAction: (String) -> Unit,
        scaleX: Float,
        scaleY: Float,
        parentBackground: Color?,
    ) {
        // Prioritize foregroundImage, but fall back to customImage for skins that use it for foreground
        val imageUrl = element.foregroundImage ?: element.customImage
        // customImage is used as background only when a foregroundImage is present
        val backgroundImageUrl = if (element.foregroundImage != null) element.customImage else null

        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The pixel sizes of the available space feed only the gradient brush, so the gradient
            // spans the full constraints even when the image box is smaller.
            val density = LocalDensity.current
            val maxWidthPx = with(density) { maxWidth.toPx() }
            val maxHeightPx = with(density) { maxHeight.toPx() }

            val backgroundColor = resolveBackgroundColor(element, theme)
            val backgroundGradient = resolveGradient(element, theme)

            // A gradient wins over a plain colour when both resolve; with neither, the box gets no
            // background.
            val backgroundModifier = when {
                backgroundGradient != null -> {
                    Modifier.background(brush = createGradientBrush(backgroundGradient, maxWidthPx, maxHeightPx, playbackState.coverDominantColor))
                }
                backgroundColor != null -> Modifier.background(backgroundColor)
                else -> Modifier
            }

            // Render background image if present
            if (backgroundImageUrl != null) {
                // Emitted before the main box so it sits behind it; Crop fills the whole area and
                // trims whatever overflows.
                Image(
                    painter = rememberImagePainter(url = backgroundImageUrl),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            val isWidthAuto = element.width is FlexibleInt.Auto
            val isHeightAuto = element.height is FlexibleInt.Auto
            // True only when exactly one dimension is Auto. For example, Auto width with a fixed
            // height gives true, while both Auto or neither Auto gives false, and scaling then
            // falls through to backgroundMode.
            val isDynamicScale = isWidthAuto xor isHeightAuto

            // With no ratio given, an auto dimension takes a square shape.
            val finalAspectRatio = element.aspectRatio ?: 1.0f
            val backgroundMode = element.backgroundMode?.lowercase()

            // The auto-dimension case is checked first, so it overrides any backgroundMode the
            // skin sets.
            val contentScale = when {
                isDynamicScale -> {
                    // Fill the fixed dimension; the other follows the aspect ratio
                    if (isWidthAuto) ContentScale.FillHeight else ContentScale.FillWidth
                }
                backgroundMode == null -> {
                    // With no mode, a present image is stretched to the box's exact bounds,
                    // ignoring its own proportions.
                    if (imageUrl != null) ContentScale.FillBounds else ContentScale.Fit
                }
                else -> when (backgroundMode) {
                    "fit-width" -> ContentScale.FillWidth
                    "fit-height" -> ContentScale.FillHeight
                    "stretch" -> ContentScale.FillBounds
                    "center" -> ContentScale.Inside
                    "tile-horizontal", "tile-vertical", "tile" -> ContentScale.None
                    else -> ContentScale.Fit
                }
            }

            // This modifier is applied both to the outer Box and to the image inside it, so the
            // background colour covers the same area the image occupies.
            val imageModifier = when {
                isDynamicScale -> {
                    // Set a fixed aspect ratio for the image when one dimension is 'auto'
                    val aspectRatioModifier = if (isWidthAuto) {
                        // Height is fixed, width depends on aspect ratio
                        Modifier.fillMaxHeight().aspectRatio(finalAspectRatio, true)
                    } else { // isHeightAuto
                        // Width is fixed, height depends on aspect ratio
                        Modifier.fillMaxWidth().aspectRatio(finalAspectRatio, false)
                    }
                    aspectRatioModifier
                }
                else -> Modifier.fillMaxSize()
            }

            Box(
                modifier = imageModifier.then(backgroundModifier),
                contentAlignment = Alignment.TopStart
            ) {
                if (imageUrl != null) {
                    // Only these three prefixes count as local; anything else, such as an http
                    // URL, goes to the network painter.
                    val isLocal = imageUrl.startsWith("/") || imageUrl.startsWith("file:") || imageUrl.startsWith("content:")
                    // Called on every pass whatever the URL, so this composable call keeps the
                    // same place in composition; its result is used only when isLocal is true.
                    val localBitmap = rememberLocalImage(if (isLocal) imageUrl else "")
                    when (backgroundMode) {
                        "tile-horizontal", "tile-vertical", "tile" -> {
                            // Tiling bypasses contentScale entirely and draws the bitmap at its
                            // own pixel size.
                            TiledImage(imageUrl, backgroundMode, imageModifier)
                        }
                        else -> {
                            // A local path whose bitmap is null draws nothing here; local paths
                            // never fall back to the network painter.
                            if (isLocal && localBitmap != null) {
                                Image(bitmap = localBitmap, contentDescription = null, modifier = imageModifier, contentScale = contentScale)
                            } else if (!isLocal) {
                                Image(
                                    painter = rememberImagePainter(url = imageUrl),
                                    contentDescription = null,
                                    modifier = imageModifier,
                                    contentScale = contentScale
                                )
                            }
                        }
                    }
                }
            }
        }

        // Emitted after the main box, so in a parent that stacks its children these overlays draw
        // above the element.
        element.decorativeImages?.forEach { decoImg ->
            RenderDecorativeImage(decoImg, theme, scaleX, scaleY)
        }
    }

    @Composable
    private fun RenderDecorativeImage(
        image: DecorativeImage,
        theme: ColorTheme,
        scaleX: Float,
        scaleY: Float,
    ) {
        // A tint name is resolved through the theme; with no tint, no colour filter is applied.
        val tintColor = image.tint?.let { getThemeColor(it, theme) }

        // Matching ignores case, and any unrecognised position centres the image.
        val boxAlignment = when (image.position.lowercase()) {
            "top-left" -> Alignment.TopStart
            "top" -> Alignment.TopCenter
            "top-right" -> Alignment.TopEnd
            "left" -> Alignment.CenterStart
            "center" -> Alignment.Center
            "right" -> Alignment.CenterEnd
            "bottom-left" -> Alignment.BottomStart
            "bottom" -> Alignment.BottomCenter
            "bottom-right" -> Alignment.BottomEnd
            else -> Alignment.Center
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = boxAlignment) {
            val imgWidth = image.width
            val imgHeight = image.height
            Image(
                painter = rememberImagePainter(url = image.path),
                contentDescription = stringResource("element_renderer_decorative_image_cd"),
                modifier = Modifier
                    .offset(x = (image.offsetX * scaleX).dp, y = (image.offsetY * scaleY).dp)
                    .then(
                        when {
                            // With only one side given, the other follows the image through Fit;
                            // with neither, the image keeps its natural size.
                            imgWidth != null && imgHeight != null -> Modifier.size((imgWidth * scaleX).dp, (imgHeight * scaleY).dp)
                            imgWidth != null -> Modifier.width((imgWidth * scaleX).dp)
                            imgHeight != null -> Modifier.height((imgHeight * scaleY).dp)
                            else -> Modifier.wrapContentSize()
                        }
                    )
                    .alpha(image.alpha),
                contentScale = ContentScale.Fit,
                colorFilter = if (tintColor != null) ColorFilter.tint(tintColor) else null
            )
        }
    }
}

/**
 * Repeats a local image across the box: "tile-horizontal" along one row, "tile-vertical" down
 * one column, "tile" both ways. Images that are not local files draw nothing.
 */
@Composable
private fun TiledImage(imageUrl: String, backgroundMode: String, modifier: Modifier) {
    val bitmap = rememberLocalImage(imageUrl) ?: return
    androidx.compose.foundation.Canvas(modifier) {
        // Clamping to 1 keeps the divisions below finite, so an empty bitmap cannot produce an
        // unbounded tile count.
        val w = bitmap.width.coerceAtLeast(1)
        val h = bitmap.height.coerceAtLeast(1)
        // Whole tiles plus one covers the leftover strip; a 250 px width with 100 px tiles gives 3
        // columns at 0, 100 and 200.
        val cols = if (backgroundMode == "tile-vertical") 1 else (size.width / w).toInt() + 1
        val rows = if (backgroundMode == "tile-horizontal") 1 else (size.height / h).toInt() + 1
        for (row in 0 until rows) {
            for (col in 0 until cols) {
                // Offsets are in pixels and the bitmap is drawn unscaled, so tile spacing equals
                // the bitmap's own size.
                drawImage(bitmap, androidx.compose.ui.geometry.Offset((col * w).toFloat(), (row * h).toFloat()))
            }
        }
    }
}
