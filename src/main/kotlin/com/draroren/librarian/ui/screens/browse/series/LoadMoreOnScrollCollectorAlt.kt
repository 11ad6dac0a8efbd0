/*
 * Watches the last visible index and asks the view model for the next page near the end. Example:
 * with 20 series loaded, index 18 or higher triggers loadMoreSeries, but only while hasMorePages
 * is true and nothing is loading.
 */
package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

class LoadMoreOnScrollCollectorAlt(
    private val seriesListViewModel: SeriesListViewModel,
    private val uiStateDelegate: State<SeriesListUiState>,
) : FlowCollector<Int?> {
    override suspend fun emit(lastVisibleIndex: Int?) {
        if (
            lastVisibleIndex != null &&
            lastVisibleIndex >= uiStateDelegate.value.series.size - 2 &&
            uiStateDelegate.value.hasMorePages &&
            !uiStateDelegate.value.isLoading
        ) {
            seriesListViewModel.loadMoreSeries()
        }
    }
}
