/*
 * Draws a small tinted badge for a book's reading status. It picks one color, icon and label for
 * each state, and both the background and the icon tint come from that color.
 */
package com.draroren.librarian.ui.screens.library.components.items

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.BookStatus

/** Status indicator badge showing book reading status with icon */
@Composable
fun StatusBadge(status: BookStatus, modifier: Modifier = Modifier) {
  // The when has no else branch, so a new BookStatus value stops compilation here until it gets a
  // triple; the label also serves as the icon's content description.
  val (color, icon, description) =
      when (status) {
        BookStatus.NotStarted ->
            Triple(MaterialTheme.colorScheme.outline, Icons.Default.RadioButtonUnchecked, "Not Started")
        BookStatus.Reading ->
            Triple(MaterialTheme.colorScheme.primary, Icons.AutoMirrored.Filled.MenuBook, "Reading")
        BookStatus.Finished ->
            Triple(MaterialTheme.colorScheme.tertiary, Icons.Default.CheckCircle, "Finished")
      }
  // The background is the same color at 10% alpha, a faint wash behind the full-strength icon.
  Surface(modifier = modifier, shape = MaterialTheme.shapes.extraSmall, color = color.copy(alpha = 0.1f)) {
    // Padding is applied outside the size, so the badge is 4+16+4 = 24.dp square.
    Icon(
        imageVector = icon,
        contentDescription = description,
        modifier = Modifier.padding(4.dp).size(16.dp),
        tint = color,
    )
  }
}

/**
 * Each preview wraps the badge in MaterialTheme so colorScheme and shapes resolve.
 */
@Preview
@Composable
private fun StatusBadgeNotStartedPreview() {
  MaterialTheme { StatusBadge(status = BookStatus.NotStarted) }
}

@Preview
@Composable
private fun StatusBadgeReadingPreview() {
  MaterialTheme { StatusBadge(status = BookStatus.Reading) }
}

@Preview
@Composable
private fun StatusBadgeFinishedPreview() {
  MaterialTheme { StatusBadge(status = BookStatus.Finished) }
}
