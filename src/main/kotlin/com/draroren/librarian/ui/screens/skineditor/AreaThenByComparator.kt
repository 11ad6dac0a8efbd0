/*
 * Orders rectangle map entries by the supplied comparator, falling back to ascending area when it
 * reports a tie.
 */
package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.ui.geometry.Rect

internal class AreaThenByComparator<T>(private val primary: Comparator<MutableMap.MutableEntry<T, Rect>>) : Comparator<MutableMap.MutableEntry<T, Rect>> {
  override fun compare(a: MutableMap.MutableEntry<T, Rect>, b: MutableMap.MutableEntry<T, Rect>): Int {
    val comparison = primary.compare(a, b)
    if (comparison != 0) return comparison
    // Area is width times height, so a 10 by 4 rect (40) sorts before a 5 by 10 rect (50).
    val aArea = (a.value.right - a.value.left) * (a.value.bottom - a.value.top)
    val bArea = (b.value.right - b.value.left) * (b.value.bottom - b.value.top)
    return aArea.compareTo(bArea)
  }
}
