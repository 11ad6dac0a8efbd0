/*
 * Sorts element paths by ids count, largest first; equal counts compare as ties.
 */
package com.draroren.librarian.ui.screens.skineditor

import com.draroren.librarian.domain.player2.ElementPath

internal class DeleteSelectionIdsComparator<T> : Comparator<ElementPath> {
  override fun compare(a: ElementPath, b: ElementPath): Int = b.ids.size.compareTo(a.ids.size)
}
