/*
 * Draws one filter chip for a lazy-list item, marking it selected when its text equals the current
 * filter and reporting taps through the callback.
 */
package com.draroren.librarian.ui.screens.library.components.controls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LibraryFilterChipsItem(
    private val items: List<String>,
    private val selectedFilter: String?,
    private val onFilterSelected: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val filter = items[index]
        // A null selectedFilter leaves every chip unselected.
        val isSelected = filter == selectedFilter
        FilterChip(
            selected = isSelected,
            onClick = { onFilterSelected(filter) },
            label = { Text(filter) }
        )
    }
}
