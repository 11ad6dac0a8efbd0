package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.util.stringResource

/** Prefix of shelf titles that are seeded by a single book. */
private const val FINISHED_PREFIX = "Because you finished "

/**
 * Pull the seed-book title out of a "Because you finished X" shelf title.
 * Returns null for any other shelf, or when nothing but blanks follows the prefix.
 */
internal fun discoveryShelfSeedTitle(title: String): String? =
    title.takeIf { it.startsWith(FINISHED_PREFIX) }?.removePrefix(FINISHED_PREFIX)
        ?.takeIf { it.isNotBlank() }

/**
 * Re-label the shelf title for display only: seed shelves are shown through the
 * "discovery_shelf_like_fmt" string, every other title is returned unchanged.
 */
@Composable
internal fun discoveryShelfDisplayTitle(title: String): String =
    discoveryShelfSeedTitle(title)?.let { stringResource("discovery_shelf_like_fmt", it) } ?: title

/**
 * Bottom sheet with the options for a discovery shelf.
 * Two actions, each of which also dismisses the sheet:
 *
 *   - Refresh this shelf.
 *   - Don't recommend from this shelf.
 *
 * @param title the shelf title; shown through [discoveryShelfDisplayTitle].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DiscoveryShelfOptionsSheet(
    title: String,
    onRefresh: () -> Unit,
    onDontRecommend: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest fires only for swipe-down or scrim taps; the buttons below call onDismiss
    // themselves.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Seed shelves are relabelled here; any other title is shown exactly as passed in.
        Text(
            text = discoveryShelfDisplayTitle(title),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
        )
        // The action runs before onDismiss, so it is invoked while the sheet is still in
        // composition.
        TextButton(
            onClick = { onRefresh(); onDismiss() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource("discovery_refresh_row")) }
        TextButton(
            onClick = { onDontRecommend(); onDismiss() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource("discovery_dont_recommend_row")) }
    }
}

@Preview
@Composable
private fun DiscoveryShelfOptionsSheetPreview() {
    // A seed-shaped title, so the preview shows the relabelled path; the callbacks do nothing.
    MaterialTheme { DiscoveryShelfOptionsSheet("Because you finished Hyperion", {}, {}, {}) }
}
