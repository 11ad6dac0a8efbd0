/*
 * Shows the filter names as a horizontally scrolling row, spaced 8 dp apart with 12 dp padding at
 * the sides. LibraryFilterChipsItem supplies the content for each position and gets the whole
 * list, the current selection and the callback.
 */
package com.draroren.librarian.ui.screens.library.components.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Horizontal row of filter chips; one chip per entry of [filters].
 */
@Composable
fun LibraryFilterChips(
    selectedFilter: String,
    onFilterSelected: (String) -> Unit,
    filters: List<String>,
    modifier: Modifier = Modifier,
) {
    // This is rebuilt only when the list, the selection or the callback changes, so other
    // recompositions reuse the same item content.
    val itemContent = remember(filters, selectedFilter, onFilterSelected) {
        LibraryFilterChipsItem(filters, selectedFilter, onFilterSelected)
    }
    LazyRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) {
        items(filters.size) { index -> itemContent(this, index) }
    }
}
