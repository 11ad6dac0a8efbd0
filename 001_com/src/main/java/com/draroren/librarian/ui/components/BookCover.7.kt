package com.draroren.librarian.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.settings.ProgressOverlayDirection

// Helpers that draw the reading-progress overlay and the progress mask over a book cover.

private fun DrawScope.drawProgressOverlay(
    progress: Float,
    direction: ProgressOverlayDirection,
    opacity: Float,
) {
    val desaturatedColor = Color.Black.copy(alpha = opacity)
    val progressLineColor = Color.White
    // Converted through the current density so the line keeps the same physical thickness on every
    // screen.
    val progressLineWidth = 2.dp.toPx()

    when (direction) {
        ProgressOverlayDirection.HORIZONTAL -> {
            // With progress 0.25 on a 200 px width, progressX is 50 and the dimmed rect spans x 50
            // to 200. At progress 1 the rect is skipped because it would have zero width.
            val progressX = size.width * progress
            // Darken the beyond-progress region (right)
            if (progressX < size.width) {
                drawRect(
                    color = desaturatedColor,
                    topLeft = Offset(progressX, 0f),
                    size = Size(size.width - progressX, size.height),
                )
            }
            // Progress line
            if (progress > 0f && progress < 1f) {
                // The line is left out at exactly 0 and 1, where it would sit on the cover's edge.
                drawLine(
                    color = progressLineColor,
                    start = Offset(progressX, 0f),
                    end = Offset(progressX, size.height),
                    strokeWidth = progressLineWidth,
                )
            }
        }
        ProgressOverlayDirection.VERTICAL -> {
            // With progress 0.25 and a 400 px height, progressY is 300, so the rect below covers
            // rows 300 to 400.
            val progressY = size.height * (1f - progress) // 0 = bottom, 1 = top
            // Darken the beyond-progress region (bottom)
            if (progressY < size.height) {
                drawRect(
                    color = desaturatedColor,
                    topLeft = Offset(0f, progressY),
                    size = Size(size.width, size.height - progressY),
                )
            }
            // Progress line
            if (progress > 0f && progress < 1f) {
                drawLine(
                    color = progressLineColor,
                    start = Offset(0f, progressY),
                    end = Offset(size.width, progressY),
                    strokeWidth = progressLineWidth,
                )
            }
        }
    }
}

/**
 * Paints the same regions as drawProgressOverlay in the background colour, hiding that part of the
 * cover rather than dimming it.
 */
private fun DrawScope.drawProgressMask(
    progress: Float,
    direction: ProgressOverlayDirection,
    backgroundColor: Color,
) {
    when (direction) {
        ProgressOverlayDirection.HORIZONTAL -> {
            val progressX = size.width * progress
            if (progressX < size.width) {
                drawRect(
                    color = backgroundColor,
                    topLeft = Offset(progressX, 0f),
                    size = Size(size.width - progressX, size.height),
                )
            }
        }
        ProgressOverlayDirection.VERTICAL -> {
            val progressY = size.height * (1f - progress) // 0 = bottom, 1 = top
            if (progressY < size.height) {
                drawRect(
                    color = backgroundColor,
                    topLeft = Offset(0f, progressY),
                    size = Size(size.width, size.height - progressY),
                )
            }
        }
    }
}
