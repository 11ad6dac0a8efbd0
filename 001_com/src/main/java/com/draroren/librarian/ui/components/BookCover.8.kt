package com.draroren.librarian.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.ProgressOverlayDirection
import com.draroren.librarian.ui.theme.LibrarianTheme
import com.seiko.imageloader.model.ImageAction

// Preview composables and small helpers for state access, overlay drawing and slider lines.
// The helpers below rely on these members declared with the cover composables:
//   private fun DrawScope.drawProgressOverlay(progress: Float, direction: ProgressOverlayDirection, opacity: Float)
//   private fun DrawScope.drawProgressMask(progress: Float, direction: ProgressOverlayDirection, backgroundColor: Color)
@Preview
@Composable
fun BookCoverPreview() {
    LibrarianTheme {
        BookCover(
            localCoverPath = "https://covers.example/files/cover-missing.jpg",
            title = "Sample Book"
        )
    }
}

@Preview
@Composable
fun ProgressBookCoverPreview() {
    LibrarianTheme {
        ProgressBookCover(
            localCoverPath = "https://covers.example/files/cover-missing.jpg",
            title = "Sample Book",
            progress = 0.65f,
            showProgressOverlay = true
        )
    }
}

private inline val State<ImageAction>.action: ImageAction get() = value

private val State<AppSettings>.currentSettings: AppSettings get() = value

private var MutableState<Boolean>.isSliderActive: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Float>.currentProgress: Float
    get() = value
    set(value) { this.value = value }

private var MutableState<IntSize>.componentSize: IntSize
    get() = value
    set(value) { this.value = value }

// True when any element in the chain already gives the cover a size.
private fun Modifier.hasFillOrSize(): Boolean {
    // Matching is by class simple name only. Once acc is true, the || short-circuits for every
    // later element. An anonymous element has no simple name and falls back to "", which never
    // matches.
    return this.foldIn(false) { acc, element ->
        val name = element::class.simpleName ?: ""
        acc || name.contains("Fill") || name.contains("Size") || name.contains("AspectRatio")
    }
}

private fun MutableState<IntSize>.sync(size: IntSize) {
    componentSize = size
}

private fun MutableState<Float>.report(
    progress: Float,
    onProgressChange: (Float) -> Unit
) {
    // The state is written before the callback runs, so a callback that reads it sees the new
    // value.
    currentProgress = progress
    onProgressChange(progress)
}

private fun DrawScope.drawMask(progress: Float, direction: ProgressOverlayDirection) {
    drawProgressMask(progress, direction, Color.Transparent)
}

private fun GraphicsLayerScope.syncAlpha(progress: Float) {
    // Out-of-range progress is clamped, so 1.3 gives alpha 1 and -0.2 gives 0.
    alpha = progress.coerceIn(0f, 1f)
}

private fun DrawScope.drawFirstOverlay(
    progress: Float,
    direction: ProgressOverlayDirection,
    opacity: Float
) {
    drawProgressOverlay(progress, direction, opacity)
}

private fun DrawScope.drawSecondOverlay(
    progress: Float,
    direction: ProgressOverlayDirection,
    opacity: Float
) {
    drawProgressOverlay(progress, direction, opacity)
}

private fun DrawScope.drawLine(
    progress: Float,
    direction: ProgressOverlayDirection,
    density: Density,
    lineWidth: Dp,
    lineColor: Color
) {
    val widthPx = with(density) { lineWidth.toPx() }
    val w = size.width
    val h = size.height
    when (direction) {
        ProgressOverlayDirection.HORIZONTAL -> {
            // Horizontal progress runs left to right. With w = 300 and progress 0.65, x = 195.
            // Progress is not clamped here, so values outside 0..1 place the line outside the
            // bounds.
            val x = w * progress
            // This calls DrawScope's own drawLine, not this helper: a member wins over an
            // extension with the same name, so there is no recursion.
            drawLine(lineColor, Offset(x, 0f), Offset(x, h), widthPx)
        }
        ProgressOverlayDirection.VERTICAL -> {
            // Vertical progress fills from the bottom up. With h = 200 and progress 0.25, y = 150,
            // a quarter of the height above the bottom edge.
            val y = h * (1f - progress)
            drawLine(lineColor, Offset(0f, y), Offset(w, y), widthPx)
        }
    }
}
