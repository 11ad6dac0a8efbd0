package com.draroren.librarian.ui.util

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

const val GALLERY_PREVIEW_MAX_SIDE = 1024

/**
 * Returns the target size for [width]×[height] such that the longest side
 * equals [maxSide], preserving the aspect ratio. Returns the input
 * unchanged if the source is already at or under [maxSide].
 *
 * Pure function — testable without Skia.
 */
internal fun fitWithin(width: Int, height: Int, maxSide: Int): IntSize {
    val longest = kotlin.math.max(width, height)
    // Non-positive sizes come back unchanged, so the caller sees no change and returns the source
    // instead of allocating.
    if (longest <= maxSide || width <= 0 || height <= 0) return IntSize(width, height)
    // For example, 4000×3000 with maxSide 1024 gives ratio 0.256 and a result of 1024×768.
    val ratio = maxSide.toFloat() / longest
    // A very thin source such as 5000×2 would round its short side to 0. Clamping to 1 keeps a
    // valid bitmap size.
    val newW = (width * ratio).roundToInt().coerceAtLeast(1)
    val newH = (height * ratio).roundToInt().coerceAtLeast(1)
    return IntSize(newW, newH)
}

/**
 * Returns a copy of this [ImageBitmap] scaled (downward only) so the longest
 * side is at most [maxSide]. If the source is already within bounds, the
 * source instance is returned — no copy, no allocation.
 *
 * Implementation note: this re-renders into a fresh [ImageBitmap] via an
 * in-memory [CanvasDrawScope].
 */
fun ImageBitmap.scaledToFit(maxSide: Int = GALLERY_PREVIEW_MAX_SIDE): ImageBitmap {
    val target = fitWithin(width, height, maxSide)
    // Callers may get the same instance back, not a copy.
    if (target.width == width && target.height == height) return this

    val scaled = ImageBitmap(target.width, target.height)
    val drawScope = CanvasDrawScope()
    // Density 1 makes draw units equal pixels, so dstSize fills the new bitmap exactly.
    drawScope.draw(
        density = Density(1f),
        layoutDirection = LayoutDirection.Ltr,
        canvas = Canvas(scaled),
        size = Size(target.width.toFloat(), target.height.toFloat()),
    ) {
        // The outer `this` reference is shadowed inside the draw block;
        // capture it explicitly so the lambda body resolves to the source.
        val source = this@scaledToFit
        drawImage(
            image = source,
            dstSize = target,
            filterQuality = FilterQuality.High,
        )
    }
    return scaled
}
