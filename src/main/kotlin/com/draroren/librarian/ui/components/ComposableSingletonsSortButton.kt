package com.draroren.librarian.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

public object ComposableSingletonsSortButtonKt {
  /**
   * Check icon with no content description, so accessibility services skip it.
   */
  internal val `lambda$564989187`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Check,
      contentDescription = null
    )
  }

  internal val `lambda$_427069980`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Check,
      contentDescription = null
    )
  }

  /**
   * Preview instance: onSelect ignores the choice, so RECENT always stays selected.
   */
  internal val `lambda$_542610564`: @Composable () -> Unit = @Composable {
    SortButton<PreviewSort>(
      currentSort = PreviewSort.RECENT,
      options = PreviewSort.values().toList(),
      displayName = { it -> it.label },
      onSortSelected = {
      }
    )
  }
}
