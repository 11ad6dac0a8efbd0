/*
 * Lays out a centered row of up to eight player buttons, at most four from each side list, ordered
 * by the skip length found in each content description. Both halves are ranked the same way but
 * sorted in opposite directions, so they mirror around the center. Every button shares the same
 * size, icon size, enabled flag and colors.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

@Composable
fun PlayerSecondaryControls(
    leftButtons: List<PlayerControlButton> = emptyList(),
    rightButtons: List<PlayerControlButton> = emptyList(),
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    buttonSizeDp: Int = 64,
    iconSizeDp: Int = 32,
    controlButtonColors: IconButtonColors? = null,
) {
    if (leftButtons.isEmpty() && rightButtons.isEmpty()) return

    val buttonSize = buttonSizeDp.dp
    val iconSize = iconSizeDp.dp

    // Sort buttons so shorter skip durations sit toward the center of the row
    val sortedLeftButtons =
        leftButtons.take(4).sortedByDescending {
            when {
                it.contentDescription.contains("10 second", ignoreCase = true) -> 1
                it.contentDescription.contains("1 minute", ignoreCase = true) -> 2
                it.contentDescription.contains("10 minute", ignoreCase = true) -> 3
                else -> 0
            }
        }
    // Same ranks sorted ascending, so the right side mirrors the left: unmatched buttons first,
    // then 10 second, 1 minute and 10 minute toward the outer edge.
    val sortedRightButtons =
        rightButtons.take(4).sortedBy {
            when {
                it.contentDescription.contains("10 second", ignoreCase = true) -> 1
                it.contentDescription.contains("1 minute", ignoreCase = true) -> 2
                it.contentDescription.contains("10 minute", ignoreCase = true) -> 3
                else -> 0
            }
        }
    val arrangedButtons = sortedLeftButtons + sortedRightButtons

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        arrangedButtons.forEachIndexed { index, btn ->
            PlayerControlButtonImpl(
                button = btn,
                buttonSize = buttonSize,
                iconSize = iconSize,
                enabled = enabled,
                colors = controlButtonColors,
            )
            // Gaps go only between neighbors, so n buttons get n - 1 spacers of 8dp.
            if (index < arrangedButtons.size - 1) {
                Spacer(Modifier.width(8.dp))
            }
        }
    }
}
