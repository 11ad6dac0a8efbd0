/*
 * Scrolls to one fixed index in either the grid or the list. It reads isGridView when invoked, not
 * when built, so the scroll goes to whichever layout the current UI state says is showing.
 */
package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/** Scrolls whichever layout is currently shown (grid or list) to the given item. */
class ScrollToSeriesItem(
    private val gridState: LazyGridState,
    private val index: Int,
    private val listState: LazyListState,
    private val uiStateDelegate: State<SeriesListUiState>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (uiStateDelegate.value.isGridView) {
            gridState.scrollToItem(index)
        } else {
            listState.scrollToItem(index)
        }
    }
}
