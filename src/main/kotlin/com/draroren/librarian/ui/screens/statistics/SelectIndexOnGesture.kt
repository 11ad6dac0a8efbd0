package com.draroren.librarian.ui.screens.statistics

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Reports the chart index under the pointer on press and while dragging.
 */
internal suspend inline fun PointerInputScope.selectIndexOnGesture(
    data: List<DailyChartPoint>,
    leftPadding: Float,
    chartWidth: Float,
    crossinline onSelectedIndexChange: (Int) -> Unit,
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        // The press alone selects an index, so a tap with no drag still updates the selection.
        onSelectedIndexChange(indexAtPosition(down.position.x, leftPadding, chartWidth, data.size))

        drag(down.id) { change ->
            onSelectedIndexChange(indexAtPosition(change.position.x, leftPadding, chartWidth, data.size))
            // Consuming each drag change keeps parent handlers from also acting on the movement.
            change.consume()
        }
    }
}

/** Index of the bar under [x] for [count] bars spread evenly over [chartWidth] after [leftPadding]. */
internal fun indexAtPosition(x: Float, leftPadding: Float, chartWidth: Float, count: Int): Int {
    if (count <= 0 || chartWidth <= 0f) return 0
    return (((x - leftPadding) / chartWidth) * count).toInt().coerceIn(0, count - 1)
}
