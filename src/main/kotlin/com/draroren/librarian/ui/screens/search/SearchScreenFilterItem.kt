/*
 * Renders the search filter at a lazy-list index as a chip, selected when the UI state's selected
 * filter equals it.
 */
package com.draroren.librarian.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class SearchScreenFilterItem(
    private val items: List<Any?>,
    private val searchViewModel: SearchViewModel,
    private val uiState: State<SearchUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items reached here must be Strings, or this cast throws ClassCastException.
        val filter = items[index] as String
        val selected = uiState.value.selectedFilter == filter
        // The click action is remembered per view model and filter, so recompositions reuse it.
        FilterChip(
            selected = selected,
            onClick = remember(searchViewModel, filter) { SearchScreenFilterAction(searchViewModel, filter) },
            label = SearchFilterLabel(filter)
        )
    }
}
