/*
 * Persists the desktop window size in dp through java.util.prefs under this object's package node.
 * Reads clamp each side to at least 320 dp, and saves skip sizes below that, so a load after a
 * save brings back the last accepted size, or 1200×800 dp when nothing is stored.
 */
package com.draroren.librarian

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import java.util.prefs.Preferences
import kotlin.ranges.coerceAtLeast

internal object DesktopWindowSizePreferences {
    private const val WIDTH_KEY = "window_width_dp"
    private const val HEIGHT_KEY = "window_height_dp"
    private const val DEFAULT_WIDTH = 1_200f
    private const val DEFAULT_HEIGHT = 800f
    private const val MINIMUM_SIZE = 320f

    private val preferences = Preferences.userNodeForPackage(
        DesktopWindowSizePreferences::class.java
    )

    fun load(): DpSize {
        // A stored width of 100f reads back as 320f, which keeps a shrunken window from being
        // restored.
        val width = preferences.getFloat(
            WIDTH_KEY,
            DEFAULT_WIDTH
        ).coerceAtLeast(MINIMUM_SIZE)
        val height = preferences.getFloat(
            HEIGHT_KEY,
            DEFAULT_HEIGHT
        ).coerceAtLeast(MINIMUM_SIZE)

        return DpSize(width.dp, height.dp)
    }

    fun save(size: DpSize) {
        if (size.width.value >= MINIMUM_SIZE && size.height.value >= MINIMUM_SIZE) {
            preferences.putFloat(WIDTH_KEY, size.width.value)
            preferences.putFloat(HEIGHT_KEY, size.height.value)
            preferences.flush()
        }
    }
}
