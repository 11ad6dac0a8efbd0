/*
 * Adds a full-width button row to a lazy list for each minute value, reporting that value to the
 * caller when tapped.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal fun LazyListScope.sleepTimerItems(
  items: List<Int>,
  onTimerSet: (Int) -> Unit,
) {
  // Remembering the click lambda keyed on the callback and minutes keeps the same instance across
  // recompositions until either changes.
  items(items) { minutes ->
    val onClick = remember(onTimerSet, minutes) {
      { onTimerSet(minutes) }
    }
    TextButton(
      onClick = onClick,
      modifier = Modifier.fillMaxWidth(),
    ) {
      Text(text = "$minutes min")
    }
  }
}
