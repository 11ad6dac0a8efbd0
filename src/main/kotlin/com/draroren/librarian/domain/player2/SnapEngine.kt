package com.draroren.librarian.domain.player2

import kotlin.math.roundToInt

/**
 * Pure grid snapping for the visual skin editor. A grid of 0 or less only
 * rounds, without snapping.
 */
object SnapEngine {

    /** Rounds [value] to the nearest multiple of [grid] (grid <= 0 → unchanged-rounded). */
    fun snapToGrid(value: Float, grid: Int): Int {
        if (grid <= 0) return value.roundToInt()
        // For value 13.0 and grid 8, 13/8 = 1.625 rounds to 2, giving 16. Ties round upward, so
        // -1.5 becomes -1.
        return ((value / grid).roundToInt()) * grid
    }

    /**
     * Snaps a position (x, y) to the grid. When [enabled] is false the position
     * is only rounded, not grid-aligned.
     */
    fun snapPosition(x: Float, y: Float, grid: Int, enabled: Boolean): Pair<Int, Int> =
        if (!enabled) x.roundToInt() to y.roundToInt()
        else snapToGrid(x, grid) to snapToGrid(y, grid)
}
