/*
 * Draws tag filter options in two forms, a horizontal chip row and dropdown menu rows. Both read
 * each option's mode from the shared filter state by id and report a tap through the same cycle
 * callback. Neither form changes the state itself, so the display changes only when the caller
 * passes back an updated state.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

/**
 * One chip per tag option. A tap cycles the option off → required → banned → off
 * ([BrowseFilterState.cycle]); required chips are selected, banned ones struck through.
 */
@Composable
fun BrowseFilterRow(
    tags: List<BrowseFilterOption>,
    activeFilters: BrowseFilterState,
    onCycleFilter: (BrowseFilterOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no options nothing is drawn, not even the row's padding.
    if (tags.isEmpty()) return
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = modifier.padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        // Options are keyed by id, so ids must be unique in the list.
        items(tags, key = { it.id }) { option ->
            val mode = activeFilters.modeFor(option.id)
            // Required and banned chips both count as selected, and banned ones are told apart by
            // strike-through and the error color. The count is appended only when positive, so
            // count 12 gives "Fiction (12)" and count 0 gives "Fiction".
            FilterChip(
                selected = mode != BrowseFilterMode.OFF,
                onClick = { onCycleFilter(option) },
                label = {
                    Text(
                        if (option.count > 0) "${option.label} (${option.count})" else option.label,
                        textDecoration = if (mode == BrowseFilterMode.BANNED) TextDecoration.LineThrough else null,
                        color = if (mode == BrowseFilterMode.BANNED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    )
                },
            )
        }
    }
}

/** The filter options as menu rows of a sort/filter dropdown; the trailing mark shows each option's mode. */
@Composable
fun BrowseFilterDropdownItems(
    filterOptions: List<BrowseFilterOption>,
    filterState: BrowseFilterState,
    onCycleFilter: (BrowseFilterOption) -> Unit,
) {
    // Unlike the chip row, this form adds no early return and shows no counts, so an empty list
    // simply emits no rows.
    filterOptions.forEach { option ->
        val mode = filterState.modeFor(option.id)
        DropdownMenuItem(
            text = { Text(option.label) },
            trailingIcon = {
                Text(
                    when (mode) {
                        // The off mode shows an empty mark, so only active options carry a symbol.
                        BrowseFilterMode.OFF -> ""
                        BrowseFilterMode.REQUIRED -> "✓"
                        BrowseFilterMode.BANNED -> "✕"
                    }
                )
            },
            onClick = { onCycleFilter(option) },
        )
    }
}
