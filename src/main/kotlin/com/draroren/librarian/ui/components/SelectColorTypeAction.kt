/*
 * Writes the captured colorType into selectedColorType, so rows comparing against that state see
 * the new selection.
 */
package com.draroren.librarian.ui.components

import androidx.compose.runtime.MutableState

internal class SelectColorTypeAction(
  private val colorType: ColorType,
  private val selectedColorType: MutableState<ColorType>,
) : () -> Unit {
  override fun invoke() {
    selectedColorType.value = colorType
  }
}
