/*
 * A no-argument callback that passes the captured palette's id to onSelect. The palette stays
 * fixed after construction.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.settings.CustomColorPalette

internal class SelectPaletteAction(
  private val onSelect: (String) -> Unit,
  private val palette: CustomColorPalette,
) : () -> Unit {
  override fun invoke() {
    onSelect(palette.id)
  }
}
