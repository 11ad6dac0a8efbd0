/*
 * Holds reusable composable lambdas for the sort button. These are two identical check-mark icons
 * with a null content description, so accessibility services treat them as decorative. There is
 * also a preview that renders SortButton over every PreviewSort value with RECENT selected.
 */
package com.draroren.librarian.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

public object ComposableSingletonsSortButtonKt {
  internal val sortOptionCheckIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Check,
      contentDescription = null
    )
  }

  internal val filterMenuSortOptionCheckIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Check,
      contentDescription = null
    )
  }

  /**
   * The empty onSortSelected handler ignores taps, so the previewed current sort never changes.
   */
  internal val sortButtonPreview: @Composable () -> Unit = @Composable {
    SortButton<PreviewSort>(
      currentSort = PreviewSort.RECENT,
      options = PreviewSort.values().toList(),
      displayName = { it -> it.label },
      onSortSelected = {
      }
    )
  }
}
