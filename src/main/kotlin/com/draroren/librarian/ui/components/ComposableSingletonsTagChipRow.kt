/*
 * Provides a fixed label and icon for an add-tag chip, each built once as a property value and
 * reused wherever the chip is drawn.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.draroren.librarian.ui.util.stringResource

public object ComposableSingletonsTagChipRowKt {
  /**
   * The label is looked up by string key through the project's stringResource helper.
   */
  internal val addTagLabel: @Composable () -> Unit = @Composable {
    Text(
      text = stringResource("book_tag_add_label")
    )
  }

  /**
   * The icon's height is set to the assist-chip icon size so it matches the chip defaults. Its
   * null description leaves the text label to be announced.
   */
  internal val addTagIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Add,
      contentDescription = null,
      modifier = Modifier.height(AssistChipDefaults.IconSize)
    )
  }
}
