/*
 * On confirm, records the captured colorType as the one being edited and sets showHexEdit to true.
 * The hexColor argument is never read.
 */
package com.draroren.librarian.ui.components

import androidx.compose.runtime.MutableState

internal class HexColorConfirmAction(
  private val colorType: ColorType,
  private val editingColorType: MutableState<ColorType>,
  private val showHexEdit: MutableState<Boolean>,
) : (String) -> Unit {
  override fun invoke(hexColor: String) {
    editingColorType.value = colorType
    showHexEdit.value = true
  }
}
