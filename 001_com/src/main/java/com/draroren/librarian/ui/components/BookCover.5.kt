package com.draroren.librarian.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.settings.ProgressOverlayDirection

/**
 * Draws a cover with reading progress in one of three modes. borderOnly is checked before
 * hideCover, so it wins when both are set.
 */
@Composable
private fun ProgressOverlayBookCover(
    localCoverPath: String?,
    title: String,
    progress: Float,
    size: BookCoverSize,
    cornerRadius: Dp,
    overlayDirection: ProgressOverlayDirection,
    overlayOpacity: Float,
    hideCover: Boolean = false,
    borderOnly: Boolean = false,
    modifier: Modifier = Modifier,
    remoteCoverUrl: String? = null,
) {
    // Fixed sizes are used only when the caller's modifier doesn't size the cover. For example,
    // Small is 36x48 dp (3:4), and ExtraLarge is 160x200 dp (4:5).
    val (width, height) = when (size) {
        BookCoverSize.Small -> 36.dp to 48.dp
        BookCoverSize.Medium -> 44.dp to 60.dp
        BookCoverSize.Large -> 96.dp to 128.dp
        BookCoverSize.ExtraLarge -> 160.dp to 200.dp
    }

    // If modifier contains fill, size or aspect ratio elements, let them take precedence.
    // The incoming modifier then handles the core sizing and is only clipped to bounds.
    // Otherwise we apply the fixed size and the rounded shape here.
    val isFullWidth = modifier.toString().contains("FillElement") ||
        modifier.toString().contains("SizeElement") ||
        modifier.toString().contains("AspectRatioElement")

    val shape = RoundedCornerShape(cornerRadius)
    val finalModifier = if (isFullWidth) {
        modifier.clipToBounds()
    } else {
        modifier
            .size(width, height)
            .clip(shape)
            .clipToBounds()
    }

    // When the caller controls sizing, the outer box only clips to its bounds. The inner cover
    // therefore gets square corners instead of a radius the caller didn't ask for.
    val effectiveCornerRadius = if (isFullWidth) 0.dp else cornerRadius

    Box(
        modifier = finalModifier.background(Color.Transparent),
        contentAlignment = Alignment.TopStart,
    ) {
        // In border mode, progress is drawn as a border over the full cover.
        if (borderOnly) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (isFullWidth) Modifier else Modifier.clip(shape))
                    .background(Color.Transparent),
            ) {
                // At zero or negative progress, border mode draws nothing at all, not even the
                // cover.
                if (progress > 0f) {
                    Box(modifier = Modifier.fillMaxSize()) {
                        BookCover(
                            localCoverPath = localCoverPath,
                            title = title,
                            modifier = Modifier.fillMaxSize(),
                            size = size,
                            cornerRadius = effectiveCornerRadius,
                            remoteCoverUrl = remoteCoverUrl,
                        )
                        // Box children paint in order, so this Canvas draws on top of the cover.
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            drawBorderProgress(
                                progress = progress,
                                overlayDirection = overlayDirection,
                                drawScope = this,
                            )
                        }
                    }
                }
            }
        } else if (hideCover) {
            // In this mode, progress changes the cover's own layer and also draws an overlay on
            // top.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (isFullWidth) Modifier else Modifier.clip(shape))
                    .background(Color.Transparent),
            ) {
                BookCover(
                    localCoverPath = localCoverPath,
                    title = title,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            graphicsLayerProgress(
                                progress = progress,
                                graphicsLayerScope = this,
                            )
                        },
                    size = size,
                    cornerRadius = effectiveCornerRadius,
                    remoteCoverUrl = remoteCoverUrl,
                )
                // Drawn after the cover so the overlay sits above the adjusted layer.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawProgressOverlay(
                        progress = progress,
                        overlayDirection = overlayDirection,
                        overlayOpacity = overlayOpacity,
                        drawScope = this,
                    )
                }
            }
        } else {
            // Default mode: the cover is drawn unchanged, with a plain overlay painted over it.
            BookCover(
                localCoverPath = localCoverPath,
                title = title,
                modifier = Modifier.fillMaxSize(),
                size = size,
                cornerRadius = effectiveCornerRadius,
                remoteCoverUrl = remoteCoverUrl,
            )
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawProgressOverlayPlain(
                    progress = progress,
                    overlayDirection = overlayDirection,
                    overlayOpacity = overlayOpacity,
                    drawScope = this,
                )
            }
        }
    }
}
