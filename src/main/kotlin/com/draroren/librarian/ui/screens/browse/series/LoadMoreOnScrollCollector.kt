package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** Requests the next page once the last visible item is near the end of the loaded series. */
class LoadMoreOnScrollCollector(
    private val seriesListViewModel: SeriesListViewModel,
    private val uiStateDelegate: State<SeriesListUiState>,
) : FlowCollector<Int?> {
    override suspend fun emit(lastVisibleIndex: Int?) {
        // With 20 series loaded, indices 18 and 19 trigger a load; skipped while a load runs or no
        // pages remain.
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
