/*
 * When disposed, passes the list's first visible item index and scroll offset to the view model's
 * saveScrollState.
 */
package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

private class SeriesListDisposeEffect(
    private val seriesListViewModel: SeriesListViewModel,
    private val listState: LazyListState,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads listState at dispose time, so the last scroll position is the one saved.
        seriesListViewModel.saveScrollState(
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset,
        )
    }
}
