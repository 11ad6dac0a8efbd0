package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

/**
 * Cleans up by saving the current scroll position when the screen leaves composition.
 */
internal class ScrollStateDisposable(
    private val authorListViewModel: AuthorListViewModel,
    private val listState: LazyListState,
) : DisposableEffectResult {
    /**
     * Stores the first visible index and its pixel offset when leaving composition, so the list
     * can be restored to that spot.
     */
    override fun dispose() {
        authorListViewModel.saveScrollState(
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset
        )
    }
}
