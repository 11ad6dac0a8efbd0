package com.draroren.librarian.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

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

/**
 * CompositionLocal for the system status bar icon brightness.
 * true = dark icons (for light backgrounds), false = light icons (for dark backgrounds).
 */
val LocalStatusBarDarkIcons = staticCompositionLocalOf { mutableStateOf(false) }

/**
 * Observes the luminance of a background [backgroundColor] and sets system bar
 * icon/background colors accordingly.
 *
 * Call this from any screen composable to have the frame colors follow the content.
 */
@Composable
fun SystemBarColorObserver(backgroundColor: Color) {
    val darkIcons = LocalStatusBarDarkIcons.current
    // Luminance above 0.5 counts as light: white (1.0) gives dark icons, black (0.0) gives light
    // icons.
    val isLight = backgroundColor.luminance() > 0.5f
    // Keyed on isLight, so the shared state is written only when the threshold is crossed, not on
    // every color change.
    LaunchedEffect(isLight) {
        darkIcons.value = isLight
    }
    // Runs on every recomposition, not only when isLight changes.
    SystemUiController.setStatusBarColor(backgroundColor, isLight)
}
