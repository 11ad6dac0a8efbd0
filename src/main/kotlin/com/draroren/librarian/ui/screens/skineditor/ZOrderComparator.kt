/*
 * Sorts rectangle entries by their key's zOrder index, highest first.
 */
package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.ui.geometry.Rect

internal class ZOrderComparator<T>(private val zOrder: Map<T, Int>) : Comparator<MutableMap.MutableEntry<T, Rect>> {
  override fun compare(a: MutableMap.MutableEntry<T, Rect>, b: MutableMap.MutableEntry<T, Rect>): Int {
    // Missing keys count as -1, so they sort after keys indexed 0 or higher.
    val aIndex = zOrder[a.key] ?: -1
    val bIndex = zOrder[b.key] ?: -1
    return bIndex.compareTo(aIndex)
  }
}
