/*
 * A no-argument callback that hands the whole captured palette object, not just its id, to onEdit.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.settings.CustomColorPalette

internal class EditPaletteAction(
  private val onEdit: (CustomColorPalette) -> Unit,
  private val palette: CustomColorPalette,
) : () -> Unit {
  override fun invoke() {
    onEdit(palette)
  }
}
