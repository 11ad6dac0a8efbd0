/*
 * Shows a list of tags as chips in a FlowRow that wraps onto new lines, with 8dp horizontal and
 * 4dp vertical gaps, and always ends with an add chip.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TagChipRow(
    tags: List<String>,
    onAddClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Tag chips have an empty onClick, so they only display. Each entry gets its own chip,
        // duplicates included, and an empty list leaves just the add chip.
        tags.forEach { tag ->
            AssistChip(
                onClick = {},
                label = { Text(tag) },
                modifier = Modifier.height(32.dp),
            )
        }
        // The only chip that reacts to a click. Its visible label is a plus sign, and its icon
        // supplies the "Add tag" accessibility text.
        AssistChip(
            onClick = onAddClick,
            label = { Text("+") },
            modifier = Modifier.height(32.dp),
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "Add tag",
                )
            },
        )
    }
}
