/*
 * Draws a SkinElement as a circle centred in its canvas, with fill and outline colours looked up
 * in the ColorTheme through keys from the element's themeable map. Either part is skipped when its
 * key is absent; the playback state, action callback and parent background are not used.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.SkinElement
import kotlin.math.min

class CircleRenderer(private val theme: ColorTheme) : ElementRenderer {
    @Composable
    override fun Render(
        element: SkinElement,
        playbackState: PlaybackState,
        onAction: (String) -> Unit,
        scaleX: Float,
        scaleY: Float,
        parentBackground: Color?
    ) {
        val themeable = element.themeable ?: emptyMap()

        // "strokeColor" wins over "borderColor", and "backgroundColor" over "fillColor".
        val strokeColorKey = themeable["strokeColor"] ?: themeable["borderColor"]
        val fillColorKey = themeable["backgroundColor"] ?: themeable["fillColor"]

        val strokeColor = strokeColorKey?.let { getThemeColor(it, theme) }
        val fillColor = fillColorKey?.let { getThemeColor(it, theme) }
        // A missing or unparsable width falls back to 2, then scales by the smaller factor: "3"
        // with scales 2 and 1.5 gives 4.5.
        val strokeWidthDp = (themeable["strokeWidth"]?.toFloatOrNull() ?: 2f) * minOf(scaleX, scaleY)

        Canvas(modifier = Modifier.fillMaxSize()) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            // Half the shorter side, so a 200x100 canvas gets radius 50 and the circle touches
            // only the top and bottom.
            val r = min(size.width, size.height) / 2f

            if (fillColor != null) {
                drawCircle(color = fillColor, radius = r, center = Offset(cx, cy))
            }

            // Drawn after the fill so the outline stays on top of it.
            if (strokeColor != null) {
                drawCircle(color = strokeColor, radius = r, center = Offset(cx, cy), style = Stroke(width = strokeWidthDp))
            }
        }
    }
}
