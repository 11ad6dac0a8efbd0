/*
 * When its disposable effect ends, it passes the lazy list's first visible item index and pixel
 * offset to a callback.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

private class RecentBooksScrollDisposable(
    private val saveScrollState: (Int, Int) -> Unit,
    private val listState: LazyListState
) : DisposableEffectResult {
    override fun dispose() {
        // Index and offset are read together so that a partly scrolled first item is kept exactly.
        val index = listState.firstVisibleItemIndex
        val offset = listState.firstVisibleItemScrollOffset
        saveScrollState(index, offset)
    }
}
