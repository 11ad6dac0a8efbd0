/*
 * Lays out the library's filter chips across the full width by forwarding the selected filter,
 * selection callback and filter list unchanged to LibraryFilterChips, and previews that row with
 * two different filter sets.
 */
package com.draroren.librarian.ui.screens.library.components.controls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

/**
 * Filter chips row.
 */
@Composable
fun LibraryControlsRow(
    selectedFilter: String,
    onFilterSelected: (String) -> Unit,
    filters: List<String>,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth is chained onto the caller's modifier, so the caller's modifiers are kept and
    // full width is added after them.
    LibraryFilterChips(
        selectedFilter = selectedFilter,
        onFilterSelected = onFilterSelected,
        filters = filters,
        modifier = modifier.fillMaxWidth(),
    )
}

@Preview
@Composable
private fun LibraryControlsRowPreview() {
    MaterialTheme {
        LibraryControlsRow(
            selectedFilter = "All",
            onFilterSelected = {},
            filters = listOf("All", "Still here", "Off duty"),
        )
    }
}

/**
 * Like the first preview, the selected filter is the first entry of its list, here shown with a
 * different filter set.
 */
@Preview
@Composable
private fun LibraryControlsRowReadingPreview() {
    MaterialTheme {
        LibraryControlsRow(
            selectedFilter = "Reading",
            onFilterSelected = {},
            filters = listOf("Reading", "Queued", "Finished"),
        )
    }
}
