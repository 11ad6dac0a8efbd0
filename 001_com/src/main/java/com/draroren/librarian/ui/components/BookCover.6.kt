package com.draroren.librarian.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.settings.ProgressOverlayDirection

/**
 * Translucent overlay that draws a progress line and turns drag gestures into progress changes.
 */
@Composable
private fun SliderOverlay(
    progress: Float,
    direction: ProgressOverlayDirection,
    componentSize: IntSize,
    onProgressChange: (Float) -> Unit,
    onDragStart: () -> Unit = {},
    onDragEnd: (Float) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Keyed on the size, direction and callbacks so the gesture loop is rebuilt whenever any of
    // them change and never works with stale values.
    val gestureHandler = remember(componentSize, direction, onDragStart, onProgressChange, onDragEnd) {
        PointerInputEventHandler {
            awaitEachGesture { awaitSliderGesture(componentSize, onDragStart, onProgressChange, onDragEnd, direction) }
        }
    }

    Box(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.3f))
            .pointerInput(componentSize, gestureHandler),
        contentAlignment = Alignment.TopStart,
    ) {
        val lineColor = Color.White
        val lineThickness = 4.dp
        val density = LocalDensity.current
        // Rebuilt only when density, direction or progress change. The color and thickness are
        // constant, so they need no key.
        val drawFunction = remember<DrawScope.() -> Unit>(density, direction, progress) {
            {
                val axis = if (direction.isVertical) 1 else 0
                val strokeWidth = with(density) { lineThickness.toPx() }
                val sizePx = if (axis == 1) size.height else size.width
                // Progress is a fraction of the axis length. For example, a height of 200 px and a
                // progress of 0.25 put a vertical-direction line at y = 50.
                val pos = sizePx * progress
                if (axis == 1) {
                    drawLine(lineColor, Offset(0f, pos), Offset(size.width, pos), strokeWidth)
                } else {
                    drawLine(lineColor, Offset(pos, 0f), Offset(pos, size.height), strokeWidth)
                }
            }
        }
        // Fills the box, so the drawn size matches the overlay.
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = drawFunction)
    }
}
