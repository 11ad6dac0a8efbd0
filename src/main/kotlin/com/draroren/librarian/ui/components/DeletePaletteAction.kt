/*
 * A no-argument callback that passes the id of the palette captured at construction to onDelete.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.settings.CustomColorPalette

internal class DeletePaletteAction(
  private val onDelete: (String) -> Unit,
  private val palette: CustomColorPalette,
) : () -> Unit {
  override fun invoke() {
    onDelete(palette.id)
  }
}
