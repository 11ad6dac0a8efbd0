package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.draroren.librarian.domain.player2.ColorTheme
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

/**
 * The renderer for each element type a skin may declare (SkinValidator's list; "visualizer" has
 * none). The window size is the skin's design size, which text scaling is measured against.
 */
fun createDefaultElementRenderers(
    theme: ColorTheme,
    windowWidthDp: Int = 360,
    windowHeightDp: Int = 800,
): Map<String, ElementRenderer> {
    val imageRenderer = ImageRenderer(theme)
    return mapOf(
        "cover-image" to imageRenderer,
        "image" to imageRenderer,
        "text" to TextRenderer(theme, skinWidth = windowWidthDp, skinHeight = windowHeightDp),
        "button" to ButtonRenderer(theme),
        "progress-bar" to ProgressBarRenderer(theme),
        "container" to ContainerRenderer(theme),
        "rectangle" to RectangleRenderer(theme),
        "circle" to CircleRenderer(theme),
        "swipeable-cover-notes" to SwipeableCoverNotesRenderer(theme),
        "chapter-list" to ChapterListRenderer(theme),
        "notes-list" to NotesListRenderer(theme),
    )
}
