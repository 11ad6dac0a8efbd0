/*
 * Shows storage figures in a card: the used byte count, formatted by formatBytes and inserted into
 * a localized string, and, only when asked, the available byte count below it in smaller text.
 */
package com.draroren.librarian.ui.screens.library.components.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.screens.library.utils.formatBytes
import com.draroren.librarian.ui.util.stringResource

/**
 * Card with the bytes the library uses and the bytes still free on its disk; with
 * [showRemaining] the free space is shown too.
 */
@Composable
fun StorageInfoCard(
    usedBytes: Long,
    availableBytes: Long,
    modifier: Modifier = Modifier,
    showRemaining: Boolean = false,
) {
    Card(modifier = modifier) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource("library_storage_used", formatBytes(usedBytes)), style = MaterialTheme.typography.titleSmall)
            // Off by default, so callers that pass only the two counts see the used line alone;
            // availableBytes is then not shown at all.
            if (showRemaining) {
                Text(
                    stringResource("library_storage_available", formatBytes(availableBytes)),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
