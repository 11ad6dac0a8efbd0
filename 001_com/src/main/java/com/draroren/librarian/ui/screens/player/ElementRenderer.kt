package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.draroren.librarian.domain.player2.SkinElement

/**
 * Base interface for element renderers.
 */
interface ElementRenderer {
    /**
     * Render the element.
     *
     * @param element The element to render
     * @param playbackState Current playback state for data binding
     * @param onAction Callback for handling actions
     * @param scaleX Horizontal scale factor
     * @param scaleY Vertical scale factor
     * @param parentBackground Background color from parent element
     */
    @Composable
    fun Render(
        element: SkinElement,
        playbackState: PlaybackState,
        onAction: (String) -> Unit,
        scaleX: Float = 1f,
        scaleY: Float = 1f,
        parentBackground: Color? = null
    )
}
