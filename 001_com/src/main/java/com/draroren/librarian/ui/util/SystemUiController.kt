package com.draroren.librarian.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A utility object to encapsulate platform-specific UI calls.
 *
 * For desktop, these are no-ops.
 */
object SystemUiController {

    /**
     * This function is a no-op on desktop because the concept of a
     * status bar color doesn't apply in the same way as on mobile.
     */
    @Composable
    fun setStatusBarColor(color: Color, darkIcons: Boolean) {
        // No-op on Desktop
    }

    /**
     * Window background color; a no-op on desktop.
     */
    @Composable
    fun setWindowBackgroundColor(color: Color) {
        // No-op on Desktop
    }
}
