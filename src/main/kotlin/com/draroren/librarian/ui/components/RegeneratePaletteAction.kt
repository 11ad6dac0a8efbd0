package com.draroren.librarian.ui.components

import androidx.compose.runtime.MutableState
import com.draroren.librarian.domain.settings.CustomColorPalette
import com.draroren.librarian.ui.theme.parseHexColor
import com.draroren.librarian.ui.theme.readableOn
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb

internal class RegeneratePaletteAction(
  private val editingPalette: MutableState<CustomColorPalette>,
) : () -> Unit {
  /**
   * Reads the light primary when called, not when created, so a remembered instance sees later
   * edits.
   */
  override fun invoke() {
    val primaryColor = parseHexColor(editingPalette.value.lightPrimary)
    val newPalette = generatePaletteFromPrimary(editingPalette.value, primaryColor)
    editingPalette.value = newPalette
  }
}

// Derives the primary roles of both modes from one primary colour: containers are the colour mixed
// towards white (light) or black (dark), the dark primary a lighter tint, the on-colours black or
// white by contrast.
private fun generatePaletteFromPrimary(palette: CustomColorPalette, primary: Color): CustomColorPalette {
    fun hex(c: Color) = "#%08X".format(c.toArgb())
    val darkPrimary = lerp(primary, Color.White, 0.3f)
    return palette.copy(
        lightPrimary = hex(primary),
        lightOnPrimary = hex(primary.readableOn()),
        lightPrimaryContainer = hex(lerp(primary, Color.White, 0.7f)),
        lightOnPrimaryContainer = hex(lerp(primary, Color.Black, 0.5f)),
        darkPrimary = hex(darkPrimary),
        darkOnPrimary = hex(darkPrimary.readableOn()),
        darkPrimaryContainer = hex(lerp(primary, Color.Black, 0.3f)),
        darkOnPrimaryContainer = hex(lerp(primary, Color.White, 0.85f)),
    )
}
