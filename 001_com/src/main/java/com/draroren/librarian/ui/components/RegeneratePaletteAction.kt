package com.draroren.librarian.ui.components

import androidx.compose.runtime.MutableState
import com.draroren.librarian.domain.settings.CustomColorPalette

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
