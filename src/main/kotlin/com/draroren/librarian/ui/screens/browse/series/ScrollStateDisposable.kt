/*
 * Builds a disposal callback that stores the list's scroll position in the view model when the
 * effect is disposed.
 */
package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

private fun ScrollStateDisposable(
    bookListViewModel: BookListViewModel,
    listState: LazyListState,
) = object : DisposableEffectResult {
    override fun dispose() {
        // The index and pixel offset are read at disposal time, so they hold the last position the
        // user scrolled to.
        bookListViewModel.saveScrollState(
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset,
        )
    }
}
